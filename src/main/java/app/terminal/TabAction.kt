package app.terminal

/** A change to the terminal's tab list: switch, rename, close or replace a tab. */
sealed interface TabAction
