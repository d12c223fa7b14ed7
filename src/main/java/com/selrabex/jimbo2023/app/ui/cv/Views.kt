/*
 * Supplies view subclasses for layouts; only TextViewBold changes behaviour, turning its text bold
 * on creation.
 */
package com.selrabex.jimbo2023.app.ui.cv

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView

class ButtonRegular(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs)

class TextViewRegular(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs)

class TextViewBold(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    init {
        // Passes the current typeface, already set from XML attributes, so only the style changes.
        setTypeface(typeface, Typeface.BOLD)
    }
}
