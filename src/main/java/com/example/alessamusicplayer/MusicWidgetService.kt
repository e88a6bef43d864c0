package com.example.alessamusicplayer

import android.content.Intent
import android.widget.RemoteViewsService

/**
 * Hands the extended widget's list its rows through MusicRemoteViewsFactory.
 */
class MusicWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = MusicRemoteViewsFactory(applicationContext)
}
