/*
 * Base for dialogs shown as bottom sheets: the constructor sets up the window once, and onCreate
 * installs the view a subclass builds. Subclasses only supply createContentView.
 */
package com.calverex.security.arm.plugin.view.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import com.calverex.security.arm.R

abstract class BaseBottomSheetDialog @JvmOverloads constructor(
    context: Context,
    themeResId: Int = R.style.BottomSheetDialog,
) : Dialog(context, themeResId) {
    init {
        // Full-width window anchored to the bottom with a transparent background
        window?.apply {
            // Clearing the decor padding lets the content reach the screen edges.
            decorView.setPadding(0, 0, 0, 0)
            attributes.apply {
                width = WindowManager.LayoutParams.MATCH_PARENT
                height = WindowManager.LayoutParams.WRAP_CONTENT
            }
            setGravity(Gravity.BOTTOM)
            setWindowAnimations(R.style.BottomSheetDialogAnimation)
            // Reassigning the edited attributes applies the new width and height to the window.
            setAttributes(attributes)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs at onCreate, after construction, so subclass fields are already initialized.
        setContentView(createContentView())
    }

    abstract fun createContentView(): View
}
