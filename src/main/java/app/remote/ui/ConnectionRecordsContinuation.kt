package app.remote.ui
