// The home screen's part of widgets, which Robolectric's widget host lacks: a widget is placed from the
// app's manifest entry and provider xml, sits in a host view laid out at a fixed size, gets the updates
// the app sends to its provider, and its list gets its rows from the app's RemoteViewsService (collection
// items in a frame, so a row's fill-in intent works) and asks the factory again when the app says the
// list's data changed.
package host

import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.database.DataSetObservable
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.RemoteViewsAdapter
import android.widget.RemoteViewsService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowBaseAdapter
import org.xmlpull.v1.XmlPullParser

object HomeScreen {
    /** Places a widget of this provider as a launcher does, from its manifest entry; returns the widget's view. */
    fun place(provider: Class<out AppWidgetProvider>): View {
        val app = RuntimeEnvironment.getApplication()
        val receiver = app.packageManager.queryBroadcastReceivers(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.packageName), PackageManager.GET_META_DATA)
            .map { it.activityInfo }.single { it.name == provider.name }
        val xml = receiver.loadXmlMetaData(app.packageManager, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER) ?: error("No provider xml for ${provider.name}")
        while (xml.next() != XmlPullParser.START_TAG) {}
        val layout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0)
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        return manager.getViewFor(manager.createWidget(provider, layout))
    }

    internal fun layOut(widget: View?) = (widget?.parent as? View)?.run {
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY)); layout(0, 0, 1000, 1000)
    }
}

@Implements(AppWidgetManager::class)
class WidgetHostShadow : ShadowAppWidgetManager() {
    @Implementation fun updateAppWidget(provider: ComponentName, views: RemoteViews) = updateAppWidget(getAppWidgetIds(provider), views)

    @Implementation override fun updateAppWidget(appWidgetId: Int, views: RemoteViews) {
        getViewFor(appWidgetId)?.takeIf { it.parent == null }?.let { AppWidgetHostView(it.context).apply { setAppWidget(appWidgetId, getAppWidgetInfo(appWidgetId)) }.addView(it) }
        super.updateAppWidget(appWidgetId, views)
        HomeScreen.layOut(getViewFor(appWidgetId))
    }

    @Implementation fun notifyAppWidgetViewDataChanged(appWidgetIds: IntArray, viewId: Int) = appWidgetIds.forEach {
        (getViewFor(it)?.findViewById<AbsListView>(viewId)?.adapter as? BaseAdapter)?.notifyDataSetChanged(); HomeScreen.layOut(getViewFor(it))
    }

    @Implements(RemoteViewsAdapter::class, isInAndroidSdk = false)
    class ListAdapter : ShadowBaseAdapter() {
        @RealObject private lateinit var real: RemoteViewsAdapter
        private val factory by lazy {
            val intent = real.remoteViewsServiceIntent
            @Suppress("UNCHECKED_CAST") val service = Class.forName(intent.component!!.className) as Class<RemoteViewsService>
            Robolectric.buildService(service, intent).create().get().onGetViewFactory(intent).apply { onCreate() }
        }
        @Implementation fun isDataReady() = true
        @Implementation fun getCount() = factory.count
        @Implementation fun isEmpty() = factory.count == 0
        @Implementation fun getItem(position: Int): Any? = factory.getViewAt(position)
        @Implementation fun getItemId(position: Int) = factory.getItemId(position)
        @Implementation fun hasStableIds() = factory.hasStableIds()
        @Implementation fun getItemViewType(position: Int) = 0
        @Implementation fun getViewTypeCount() = factory.viewTypeCount
        @Implementation fun getView(position: Int, convertView: View?, parent: ViewGroup): View = FrameLayout(parent.context).also { frame ->
            factory.getViewAt(position)?.run { addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD); frame.addView(apply(parent.context, frame)) }
        }
        @Implementation override fun notifyDataSetChanged() {
            factory.onDataSetChanged(); super.notifyDataSetChanged()
            (BaseAdapter::class.java.getDeclaredField("mDataSetObservable").apply { isAccessible = true }.get(real) as DataSetObservable).notifyChanged()
        }
    }
}
