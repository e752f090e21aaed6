/*
 * Wraps one object in `a`, whose type depends on which constructor built it, and implements many
 * callback interfaces by casting `a` to the type each callback needs. A method therefore works
 * only on an instance built around the matching object. Examples are the AppCompatTextView
 * forwarders, the menu handlers expecting m, ActionMenuView or a popup h, the drawer and
 * coordinator layout handlers, the Room statement binder and the ConsentDialogFragment search
 * filter. On an instance holding another type, these casts throw ClassCastException. The byte
 * constructor picks a default holder by kind, and the companion builds wrappers around
 * accessibility collection info.
 */
package com.google.firebase.platforminfo

import android.content.ClipDescription
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.GestureDetector
import android.view.MenuItem
import android.view.View
import android.view.WindowInsetsController
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.InputMethodManager
import android.view.textclassifier.TextClassifier
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.n0
import androidx.appcompat.app.s0
import androidx.appcompat.view.menu.f0
import androidx.appcompat.view.menu.l
import androidx.appcompat.view.menu.n
import androidx.appcompat.view.menu.y
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.m
import androidx.appcompat.widget.m2
import androidx.appcompat.widget.u1
import androidx.appcompat.widget.v0
import androidx.appcompat.widget.z2
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.a0
import androidx.core.view.accessibility.p
import androidx.core.view.g0
import androidx.core.view.h2
import androidx.core.view.i0
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.m0
import androidx.sqlite.db.d
import androidx.sqlite.db.e

import java.lang.ref.WeakReference
import java.util.HashSet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import unnamed.ConsentDialogFragment

open class c : m2, u1, y, l, v0, a0, p, m0, androidx.sqlite.b, e {
    /**
     * Assigned exactly once by each constructor. It may hold the target itself, a WeakReference,
     * an atomic, a builder or another c, so every cast below depends on which constructor ran.
     */
    @JvmField
    val a: Any?

    open fun o(virtualDescendantId: Int): androidx.core.view.accessibility.f? {
        return null
    }

    open fun p(virtualDescendantId: Int): androidx.core.view.accessibility.f? {
        return null
    }

    /**
     * These getters and the setters A through D each cast a to AppCompatTextView and forward to a
     * static helper of that class; they throw if a holds anything else.
     */
    fun q(): Int {
        return AppCompatTextView.e(a as AppCompatTextView)
    }

    fun r(): Int {
        return AppCompatTextView.g(a as AppCompatTextView)
    }

    fun s(): Int {
        return AppCompatTextView.k(a as AppCompatTextView)
    }

    fun t(): IntArray {
        return AppCompatTextView.l(a as AppCompatTextView)
    }

    fun u(): Int {
        return AppCompatTextView.m(a as AppCompatTextView)
    }

    fun v(): TextClassifier {
        return AppCompatTextView.n(a as AppCompatTextView)
    }

    /**
     * Hides the soft keyboard using the view's window token; a null a does nothing.
     */
    open fun w() {
        val view = a as View?
        if (view != null) {
            val imm =
                view.context.getSystemService("input_method") as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Rejects every action by returning false.
     */
    open fun z(virtualDescendantId: Int, action: Int, arguments: Bundle?): Boolean {
        return false
    }

    fun A(minSize: Int, maxSize: Int, stepSize: Int, unit: Int) {
        AppCompatTextView.o(
            a as AppCompatTextView,
            minSize,
            maxSize,
            stepSize,
            unit,
        )
    }

    fun B(presetSizes: IntArray, unit: Int) {
        AppCompatTextView.p(a as AppCompatTextView, presetSizes, unit)
    }

    fun C(autoSizeTextType: Int) {
        AppCompatTextView.q(a as AppCompatTextView, autoSizeTextType)
    }

    fun D(textClassifier: TextClassifier?) {
        AppCompatTextView.r(a as AppCompatTextView, textClassifier)
    }

    // Focuses the view itself when it edits text, otherwise the focused view of its window.
    open fun E() {
        val view = a as View?
        if (view != null) {
            // A view in edit mode is treated like a text editor and takes focus itself.
            var contentView: View? =
                if (!view.isInEditMode && !view.onCheckIsTextEditor()) {
                    view.rootView.findFocus()
                } else {
                    view.requestFocus()
                    view
                }

            // When nothing in the window has focus, the window's content root is used instead.
            if (contentView == null) {
                contentView =
                    view.rootView.findViewById(android.R.id.content)
            }

            // A g0 is posted only while the chosen view's window has focus; otherwise nothing is
            // scheduled.
            if (contentView != null && contentView.hasWindowFocus()) {
                contentView.post(g0(contentView, 0.toByte()))
            }
        }
    }

    /**
     * For a submenu, d(false) is first called on the object reached through z.n(). After that,
     * every close is forwarded to the presenter's callback e when one is set.
     */
    final override fun a(menu: n, allMenusAreClosing: Boolean) {
        if (menu is f0) {
            menu.z.n().d(false)
        }

        val callback = (a as m).e
        callback?.a(menu, allMenusAreClosing)
    }

    /**
     * Acts only when DrawerLayout.j accepts the view and drawer.g does not return 2; it then calls
     * c(view, true) and reports true.
     */
    final override fun b(view: View): Boolean {
        val drawer = a as DrawerLayout
        if (DrawerLayout.j(view) && drawer.g(view) != 2) {
            drawer.c(view, true)
            return true
        }
        return false
    }

    /**
     * Clears every pending post on popup.g, then finds the entry whose b is this menu by identity.
     */
    final override fun c(menu: n, item: androidx.appcompat.view.menu.p) {
        val popup = a as androidx.appcompat.view.menu.h
        popup.g.removeCallbacksAndMessages(null)
        val list = popup.i
        var index = 0
        var found = false
        while (true) {
            if (index >= list.size) {
                break
            } else if (menu === (list[index] as androidx.appcompat.view.menu.g).b) {
                found = true
                break
            } else {
                index++
            }
        }

        // When a match is found, it posts an f runnable carrying the following entry (null when
        // the match is last), 200 ms ahead, with menu as the token so m can cancel it. An unknown
        // menu posts nothing, but the earlier clear still took effect.
        if (found) {
            var next: androidx.appcompat.view.menu.g? = null
            if (index + 1 < list.size) {
                next = list[index + 1] as androidx.appcompat.view.menu.g
            }

            val runnable = androidx.appcompat.view.menu.f(this, next, item, menu, 0.toByte())
            popup.g.postAtTime(runnable, menu, SystemClock.uptimeMillis() + 200L)
        }
    }

    override fun d(id: Int) {}

    final override fun e(): String {
        return (a as androidx.room.driver.f).c
    }

    /**
     * Every query replaces the adapter's data with the view model's result. An empty query also
     * calls g before the adapter is notified; for example, query "" sets matched to false.
     */
    final override fun f(query: String) {
        val switchAdapter = (a as ConsentDialogFragment).w
        val viewModel = (a as ConsentDialogFragment).u
        val filteredData = viewModel.f(query)
        val matched = query.isNotEmpty()
        switchAdapter.i = filteredData
        if (!matched) {
            switchAdapter.g()
        }

        switchAdapter.notifyDataSetChanged()
    }

    override fun g(position: Int) {}

    /**
     * toolbarWidget.G.c gets first refusal. Only if it declines does the item go to the window
     * callback via onMenuItemSelected with feature id 0. The method returns false when there is no
     * presenter A or when neither handles the item.
     */
    final override fun h(menu: n, item: MenuItem): Boolean {
        val presenter = (a as ActionMenuView).A
        if (presenter != null) {
            val toolbarWidget = (presenter as z2).a

            val handled =
                if (toolbarWidget.G.c(item)) {
                    true
                } else {
                    val callback = toolbarWidget.I
                    if (callback != null) {
                        (callback as n0).a.b.a.onMenuItemSelected(0, item)
                    } else {
                        false
                    }
                }

            if (handled) {
                return true
            }
        }

        return false
    }

    final override fun i(view: View, windowInsets: h2): h2 {
        val insets = windowInsets.a
        val layout = a as CoordinatorLayout

        // Work happens only when the incoming insets differ from the stored n. Then o becomes true
        // when d() is positive, and the layout skips drawing only if o is false and it has no
        // background. The same insets object is always returned.
        if (layout.n != windowInsets) {
            layout.n = windowInsets
            val inset = windowInsets.d()
            layout.o = inset > 0
            layout.setWillNotDraw(!layout.o && layout.background == null)

            if (!insets.r()) {
                val count = layout.childCount
                var index = 0

                while (index < count) {
                    val child = layout.getChildAt(index)
                    if (child.fitsSystemWindows) {
                        val params = child.layoutParams as androidx.coordinatorlayout.widget.e

                        if (params.a_3 != null && insets.r()) {
                            break
                        }
                    }

                    index++
                }
            }

            // Layout is requested only when the insets changed.
            layout.requestLayout()
        }

        return windowInsets
    }

    /**
     * The presenter's own root menu c is ignored. For any other menu, A.a of the menu cast to f0
     * is stored in y and callback e decides; the method returns false without a callback.
     */
    final override fun j(menu: n): Boolean {
        val presenter = a as m
        if (menu !== presenter.c) {
            presenter.y = (menu as f0).A.a
            val callback = presenter.e
            if (callback != null) {
                return callback.j(menu)
            }
        }

        return false
    }

    /**
     * Forwards to the ActionMenuView's v only when one is set.
     */
    final override fun k(menu: n) {
        val presenter =
            (a as ActionMenuView).v
        if (presenter != null) {
            presenter.k(menu)
        }
    }

    override fun l(position: Int, pageOffset: Float) {}

    /**
     * Cancels only the posts tokened by this menu, which are the ones c scheduled.
     */
    final override fun m(menu: n, item: androidx.appcompat.view.menu.p) {
        (a as androidx.appcompat.view.menu.h).g.removeCallbacksAndMessages(menu)
    }

    /**
     * Binds each parameter from 1 up to e_2.size - 1 by its type code: 5 null, 4 blob, 3 through
     * statement.f, 2 double, 1 long. Any other code leaves that parameter unbound. Index 0 is
     * never bound. A null blob or a null value for code 3 throws through !!. Example: e_2 = [0, 1,
     * 5] binds parameter 1 as a long from f[1] and parameter 2 as null.
     */
    final override fun n(statement: d) {
        val room = a as androidx.room.driver.f
        val limit = room.e_2.size

        for (index in 1 until limit) {
            val type = room.e_2[index]

            if (type == 5) {
                statement.bindNull(index)
            } else if (type == 4) {
                statement.bindBlob(index, room.i[index]!!)
            } else if (type == 3) {
                statement.f(index, room.h_2[index]!!)
            } else if (type == 2) {
                statement.bindDouble(index, room.g[index])
            } else if (type == 1) {
                statement.bindLong(index, room.f[index])
            }
        }
    }

    /**
     * The name is ignored; a new driver a wraps whatever helper u() returns.
     */
    final override fun open(name: String): androidx.sqlite.a {
        return androidx.room.driver.a((a as androidx.sqlite.db.c).u())
    }

    /**
     * Kind 14 builds an accessibility provider, h on API 26+ and g below, and hands it this before
     * a is assigned. Kind 17 gives an AtomicInteger starting at 0, kind 24 an empty
     * AtomicReference, and any other kind an empty HashSet.
     */
    constructor(kind: Byte) {
        a =
            when (kind.toInt()) {
                14 ->
                    if (Build.VERSION.SDK_INT >= 26) {
                        androidx.core.view.accessibility.h(this)
                    } else {
                        androidx.core.view.accessibility.g(this)
                    }
                17 -> AtomicInteger(0)
                24 -> AtomicReference<Any?>(null)
                else -> HashSet<Any?>()
            }
    }

    /**
     * Stores a WeakReference rather than the target, so the target can be collected and a is never
     * of the target's own type.
     */
    constructor(target: Any?) {
        this.a = WeakReference(target)
    }

    constructor(helper: androidx.sqlite.db.c) {
        this.a = helper
    }

    /**
     * kindFlag is ignored; wrapped is stored as is. The companion's x and y use this constructor.
     */
    constructor(wrapped: Any?, kindFlag: Boolean) {
        this.a = wrapped
    }

    constructor(tag: Boolean) {
        this.a = AtomicBoolean(tag)
    }

    /**
     * On API 30+, a becomes an i0 builder whose c is the view. Below that, it becomes another c
     * built through the (Any?, Boolean) constructor, which holds the view directly.
     */
    constructor(view: View?) {
        if (Build.VERSION.SDK_INT >= 30) {
            val builder =
                i0(view, false)
            builder.c = view
            a = builder
        } else {
            a = com.google.firebase.platforminfo.c(view, false)
        }
    }

    /**
     * No API check is made here; the controller goes into field d of an i0 built with a null view.
     */
    constructor(controller: WindowInsetsController?) {
        val builder = i0(null, false)
        builder.d = controller
        a = builder
    }

    /**
     * A null handler is passed to GestureDetector.
     */
    constructor(context: Context?, listener: GestureDetector.OnGestureListener?) {
        a = GestureDetector(context, listener, null)
    }

    constructor(view: TextView?) {
        a = androidx.emoji2.viewsintegration.g(view)
    }

    constructor(text: EditText?) {
        a = com.google.common.collect.o(text)
    }

    /**
     * API 25+ uses the inputmethod g holder; older releases use s0, created with byte 5.
     */
    constructor(contentUri: Uri?, description: ClipDescription?, linkUri: Uri?) {
        a =
            if (Build.VERSION.SDK_INT >= 25) {
                androidx
                    .core
                    .view
                    .inputmethod
                    .g(
                        contentUri,
                        description,
                        linkUri,
                    )
            } else {
                s0(
                    contentUri,
                    description,
                    linkUri,
                    5.toByte(),
                )
            }
    }

    companion object {
        /**
         * Volatile, so a value written by one thread is seen by others; nothing shown here assigns
         * it.
         */
        @JvmField
        @Volatile
        var b: c? = null

        /**
         * Wraps a CollectionInfo obtained with hierarchical set to false.
         */
        @JvmStatic
        fun x(
            rowCount: Int,
            columnCount: Int,
            selectionMode: Int,
        ): c {
            return c(
                AccessibilityNodeInfo.CollectionInfo.obtain(rowCount, columnCount, false, selectionMode),
                false,
            )
        }

        /**
         * Wraps the obtained CollectionItemInfo unchanged.
         */
        @JvmStatic
        fun y(
            rowIndex: Int,
            rowSpan: Int,
            columnIndex: Int,
            columnSpan: Int,
            heading: Boolean,
            selected: Boolean,
        ): c {
            return c(
                AccessibilityNodeInfo.CollectionItemInfo.obtain(
                    rowIndex,
                    rowSpan,
                    columnIndex,
                    columnSpan,
                    heading,
                    selected,
                ),
                false,
            )
        }
    }
}
