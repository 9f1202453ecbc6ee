package com.obdavan.remote.controller.ui.haptic

import app.haptics.ActionHaptics

/** The name CopyDownloadLinkAction gives the haptic player of a view (app.haptics.ActionHaptics). */
typealias CodowHapticPerformer = ActionHaptics
