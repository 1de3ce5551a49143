// Stand-in for Material's ShapeableImageView (not served here): a plain ImageView.
package com.google.android.material.imageview

import android.content.Context
import android.widget.ImageView

open class ShapeableImageView(context: Context) : ImageView(context)
