/*
 * Holds two unrelated groups of state, chosen by which constructor runs: proxy iteration for an
 * Address, and background tint for a View. The Address constructor resolves the list of proxies to
 * try and resets nextProxyIndex, which hasNext compares against that list and postponedRoutes. The
 * View constructor fetches the shared AppCompatDrawableManager. loadFromAttributes,
 * setBackgroundResource and the setters record tints in backgroundTint or imageTint, and each
 * leads to applySupportBackgroundTint, which picks one TintInfo and tints the view's current
 * background. Each constructor leaves the other group's fields unset, so only the matching methods
 * can be called on an instance.
 */
package ui.tint

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.View
import S4.EmptyList
import core.Address
import core.Call
import core.HttpUrl
import core.TintInfo
import java.net.Proxy
import java.net.URI
import lists.ListFactory
import res.R
import route.RouteDatabase
import util.ProxyUtils
import view.ViewCompat
import widget.AppCompatDrawableManager
import widget.PorterDuffHelper
import widget.TintTypedArray

class BackgroundTintHelper {

    /**
     * Set only by the View constructor; reading it on an instance built from an Address throws,
     * because it is lateinit.
     */
    lateinit var view: View
    var drawableManager: AppCompatDrawableManager? = null
    /**
     * Default tint looked up from resourceId through the drawable manager; set to null when the
     * lookup finds none.
     */
    var backgroundTint: TintInfo? = null
    /**
     * Tint set through the support setters; it is applied ahead of backgroundTint unless the view
     * reports its own tint.
     */
    var imageTint: TintInfo? = null
    /**
     * Scratch object reused by applySupportBackgroundTint, so repeated calls do not allocate.
     */
    var tmpInfo: TintInfo? = null

    /**
     * -1 means no background resource has been recorded.
     */
    var resourceId = -1

    var address: Address? = null
    var routeDatabase: RouteDatabase? = null
    var proxies: List<Proxy>? = null
    var inetSocketAddresses: List<*>? = null
    var postponedRoutes: ArrayList<Any?>? = null
    /**
     * Index into proxies of the next proxy to try; hasNext stays true while it is below
     * proxies.size.
     */
    var nextProxyIndex = 0

    constructor(address: Address, routeDatabase: RouteDatabase, call: Call) {
        this.address = address
        this.routeDatabase = routeDatabase
        proxies = EmptyList.INSTANCE
        inetSocketAddresses = EmptyList.INSTANCE
        postponedRoutes = ArrayList()
        val url: HttpUrl = address.url
        val proxy: Proxy? = address.proxy
        // An explicit proxy wins; otherwise ask the selector and fall back to a direct connection
        val list: List<Proxy>
        // Example: with no explicit proxy and a selector returning null or an empty list, proxies
        // becomes the single NO_PROXY, so hasNext is true while nextProxyIndex is 0.
        if (proxy != null) {
            list = ListFactory.listOf(proxy)
        } else {
            val uri: URI = url.uri()
            // A URI without a host is never passed to the selector and goes straight to a direct
            // connection.
            if (uri.host == null) {
                list = ProxyUtils.immutableListOf(Proxy.NO_PROXY)
            } else {
                val proxiesOrNull: List<Proxy>? = address.proxySelector.select(uri)
                if (proxiesOrNull != null && !proxiesOrNull.isEmpty()) {
                    list = ProxyUtils.toImmutableList(proxiesOrNull)
                } else {
                    list = ProxyUtils.immutableListOf(Proxy.NO_PROXY)
                }
            }
        }
        proxies = list
        nextProxyIndex = 0
    }

    constructor(view: View) {
        this.view = view
        // Locking on the class makes the null check and the preload one step, so two constructors
        // cannot both see INSTANCE as null at once.
        drawableManager = synchronized(AppCompatDrawableManager::class.java) {
            if (AppCompatDrawableManager.INSTANCE == null) {
                AppCompatDrawableManager.preload()
            }
            AppCompatDrawableManager.INSTANCE
        }
    }

    fun loadFromAttributes(attrs: AttributeSet?, defStyleAttr: Int) {
        val a = TintTypedArray.obtainStyledAttributes(
            view.context, attrs, R.styleable.ViewBackgroundHelper, defStyleAttr)
        val typedArray: TypedArray = a.wrapped
        try {
            // Index 0 is the background resource, whose cached tint becomes the default
            // backgroundTint; indices 1 and 2 are written to the view through ViewCompat, not into
            // imageTint.
            if (typedArray.hasValue(0)) {
                resourceId = typedArray.getResourceId(0, -1)
                val manager = drawableManager!!
                val context: Context = view.context
                val resId = resourceId
                // The manager's cache is read under the manager's own lock, as in
                // setBackgroundResource.
                val tint = synchronized (manager) {
                    manager.cache.getTintList(context, resId)
                }
                if (tint != null) {
                    setInternalBackgroundTint(tint)
                }
            }

            if (typedArray.hasValue(1)) {
                ViewCompat.setBackgroundTintList(view, a.getTintList(1))
            }

            if (typedArray.hasValue(2)) {
                ViewCompat.setBackgroundTintMode(view,
                    PorterDuffHelper.parseTintMode(typedArray.getInt(2, -1), null))
            }
        } finally {
            // Recycled in finally, so the styled attributes are released even if a lookup throws.
            a.recycle()
        }
    }

    fun setBackgroundResource(resId: Int) {
        resourceId = resId

        // Update the default background tint
        val manager = drawableManager
        // Without a manager the default tint is cleared rather than kept from a previous resource.
        setInternalBackgroundTint(
            if (manager != null) {
                val context: Context = view.context
                synchronized (manager) {
                    manager.cache.getTintList(context, resId)
                }
            } else null)

        applySupportBackgroundTint()
    }

    fun setInternalBackgroundTint(tintList: ColorStateList?) {
        if (tintList != null) {
            if (backgroundTint == null) {
                backgroundTint = TintInfo(0)
            }
            backgroundTint!!.tintList = tintList
            backgroundTint!!.hasTintList = true
        } else {
            backgroundTint = null
        }
        applySupportBackgroundTint()
    }

    fun setSupportBackgroundTintList(tint: ColorStateList?) {
        // imageTint is created lazily; setting the list leaves any earlier tint mode in place, and
        // setSupportBackgroundTintMode likewise keeps an earlier list.
        if (imageTint == null) {
            imageTint = TintInfo(0)
        }
        imageTint!!.tintList = tint
        imageTint!!.hasTintList = true

        applySupportBackgroundTint()
    }

    fun setSupportBackgroundTintMode(tintMode: PorterDuff.Mode?) {
        if (imageTint == null) {
            imageTint = TintInfo(0)
        }
        imageTint!!.tintMode = tintMode
        imageTint!!.hasTintMode = true

        applySupportBackgroundTint()
    }

    /**
     * Runs only when the view has a background. If backgroundTint is set and the view reports its
     * own tint list or mode through ViewCompat, those are applied. Otherwise imageTint is applied,
     * then backgroundTint. Example: backgroundTint and imageTint both set and the view reporting
     * no tint gives imageTint.
     */
    fun applySupportBackgroundTint() {
        val background = view.background
        if (background != null) {
            if (backgroundTint != null) {
                if (tmpInfo == null) {
                    tmpInfo = TintInfo(0)
                }
                val info = tmpInfo!!

                // Reset the tint info
                info.tintList = null
                info.hasTintList = false
                info.tintMode = null
                info.hasTintMode = false

                // The view's own background tint list and mode are checked first
                val tintList = ViewCompat.getBackgroundTintList(view)
                if (tintList != null) {
                    info.hasTintList = true
                    info.tintList = tintList
                }

                val tintMode = ViewCompat.getBackgroundTintMode(view)
                if (tintMode != null) {
                    info.hasTintMode = true
                    info.tintMode = tintMode
                }

                if (info.hasTintList || info.hasTintMode) {
                    // If we have a valid tint or tint mode, apply it
                    AppCompatDrawableManager.tintDrawable(background, info, view.drawableState)
                    return
                }
            }

            val img = imageTint
            if (img != null) {
                AppCompatDrawableManager.tintDrawable(background, img, view.drawableState)
                return
            }

            val bak = backgroundTint
            if (bak != null) {
                AppCompatDrawableManager.tintDrawable(background, bak, view.drawableState)
                return
            }
        }
    }

    operator fun hasNext(): Boolean {
        // True while untried proxies remain or postponed routes are waiting; both lists are set
        // only by the Address constructor.
        return nextProxyIndex < proxies!!.size || !postponedRoutes!!.isEmpty()
    }
}
