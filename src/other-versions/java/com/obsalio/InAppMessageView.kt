/*
 * Builds and styles a bottom-anchored in-app message card inside a FrameLayout, with an optional
 * image, title, text and cancel button. Defaults come from the ObsalioInAppMessageStyle theme
 * attributes, and a message whose overrideMobileConfig is true replaces some of them (padding,
 * colours, sizes, font, corner radius). Callers use the five-argument constructor, call inflate(),
 * and add the view with generateLayoutParams(). inflate() binds the layout, then posts the
 * per-style setup to the activity's UI thread, where images load asynchronously through
 * ImageFetcher. OnVisibilityChangedListener reports when content is ready, when the cancel button
 * is tapped and when the card is tapped.
 */
package com.obsalio

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.LEFT
import androidx.constraintlayout.widget.ConstraintSet.RIGHT
import androidx.constraintlayout.widget.ConstraintSet.TOP
import androidx.core.content.res.ResourcesCompat
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.obsalio.databinding.ObsalioInAppMessageBinding

/**
 * Acts as its own click listener for both the card body and the cancel button, so onClick tells
 * them apart by view id.
 */
class InAppMessageView : FrameLayout, View.OnClickListener {
    /**
     * Assigned only in inflate(); any method that touches binding before inflate() runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: ObsalioInAppMessageBinding

    private var inAppMessage: InAppMessage? = null
    private var visibilityChangedListener: OnVisibilityChangedListener? = null
    private var imageFetcher: ImageFetcher? = null
    /**
     * Obtained only by the five-argument constructor; the size, colour and font getters
     * dereference it with !!, so a view built through the other constructors throws
     * NullPointerException when measured or styled.
     */
    private var typedArray: TypedArray? = null
    /**
     * Used only to post style application onto the UI thread; onDetachedFromWindow clears it.
     */
    private var currentActivity: Activity? = null

    /**
     * Delegates to this(context) first, so the FrameLayout is built with no attributes and default
     * style before these fields are filled in.
     */
    constructor(
        context: Context,
        inAppMessage: InAppMessage,
        imageFetcher: ImageFetcher,
        visibilityChangedListener: OnVisibilityChangedListener,
        currentActivity: Activity
    ) : this(context) {
        this.inAppMessage = inAppMessage
        this.imageFetcher = imageFetcher
        this.visibilityChangedListener = visibilityChangedListener
        this.typedArray =
            context.theme.obtainStyledAttributes(R.style.ObsalioInAppMessageStyle, R.styleable.InAppMessageStyle)
        this.currentActivity = currentActivity
    }

    /**
     * JvmOverloads generates the Java and XML-inflation constructors; on this path message,
     * fetcher, listener, typedArray and activity all stay null.
     */
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : super(context, attrs, defStyleAttr)

    /**
     * Tapping the cancel button reports a dismiss, and tapping the card body reports an open; a
     * null view or any other id does nothing.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.cancel_action -> visibilityChangedListener?.onDismiss(this, inAppMessage)

            R.id.container -> visibilityChangedListener?.onOpen(this, inAppMessage)
        }
    }

    /**
     * Once cleared, a later applyStyleToInAppMessageView call skips its block, because
     * currentActivity?. short-circuits.
     */
    override fun onDetachedFromWindow() {
        currentActivity = null
        super.onDetachedFromWindow()
    }

    /**
     * Direction values other than the two constants leave the constraints from the XML layout
     * unchanged.
     */
    private fun setDirection() {
        when (inAppMessage?.direction) {
            DIRECTION_RIGHT_TO_LEFT -> {
                val constraintSet = ConstraintSet()
                // Cloning copies the container's current constraints, so only the image, title and
                // text links below change.
                constraintSet.clone(binding.container)

                // Clearing drops every constraint on the image, so links left over from the XML on
                // the opposite side cannot conflict with the new ones.
                constraintSet.clear(R.id.image)

                constraintSet.connect(binding.image.id, TOP, binding.container.id, TOP, 0)
                constraintSet.connect(binding.image.id, RIGHT, binding.container.id, RIGHT, 0)

                constraintSet.connect(binding.title.id, LEFT, binding.container.id, LEFT, 0)
                // The title ends 30 px (ConstraintSet margins are pixels) before the image's left
                // edge, so the text never overlaps it.
                constraintSet.connect(binding.title.id, RIGHT, binding.image.id, LEFT, 30)

                constraintSet.connect(binding.text.id, LEFT, binding.container.id, LEFT, 0)
                constraintSet.connect(binding.text.id, RIGHT, binding.image.id, LEFT, 30)

                constraintSet.applyTo(binding.container)

                // Right gravity keeps the lines aligned toward the image, which now sits on the
                // right.
                binding.text.gravity = Gravity.RIGHT
                binding.title.gravity = Gravity.RIGHT
            }

            DIRECTION_LEFT_TO_RIGHT -> {
                val constraintSet = ConstraintSet()
                constraintSet.clone(binding.container)

                constraintSet.clear(R.id.image)

                constraintSet.connect(binding.image.id, TOP, binding.container.id, TOP, 0)
                constraintSet.connect(binding.image.id, LEFT, binding.container.id, LEFT, 0)

                constraintSet.connect(binding.title.id, LEFT, binding.image.id, RIGHT, 30)
                constraintSet.connect(binding.title.id, RIGHT, binding.container.id, RIGHT, 0)

                constraintSet.connect(binding.text.id, LEFT, binding.image.id, RIGHT, 30)
                constraintSet.connect(binding.text.id, RIGHT, binding.container.id, RIGHT, 0)

                constraintSet.applyTo(binding.container)

                binding.text.gravity = Gravity.LEFT
                binding.title.gravity = Gravity.LEFT
            }
        }
    }

    private fun setContainerPadding() {
        // Each side is parsed as whole pixels: "12" gives 12, while "12.5", an empty string or
        // null gives 0.
        if (inAppMessage?.overrideMobileConfig == true) {
            binding.container.setPadding(
                inAppMessage?.paddingLeft?.toIntOrNull() ?: 0,
                inAppMessage?.paddingTop?.toIntOrNull() ?: 0,
                inAppMessage?.paddingRight?.toIntOrNull() ?: 0,
                inAppMessage?.paddingBottom?.toIntOrNull() ?: 0
            )
        }
    }

    private fun setBorderRadius() {
        // An overrideMobileConfig of null passes this check, so only a numeric borderRadius
        // decides whether the rounded background is used.
        if (inAppMessage == null || inAppMessage?.overrideMobileConfig == false) {
            return
        }
        // A missing or non-numeric radius keeps the background set earlier by
        // getContainerLayoutBackground.
        val borderRadius = inAppMessage?.borderRadius?.toFloatOrNull() ?: return
        val gradientDrawable = GradientDrawable().apply { cornerRadius = borderRadius }
        val backgroundColorString = inAppMessage?.backgroundColor

        if (!backgroundColorString.isNullOrEmpty()) {
            // Color.parseColor throws IllegalArgumentException for an unparseable string, and
            // nothing here catches it.
            gradientDrawable.setColor(Color.parseColor(backgroundColorString))
        } else {
            gradientDrawable.setColor(resources.getColor(android.R.color.background_light))
        }
        // Replaces the drawable from getContainerLayoutBackground; this is why inflate() calls
        // this after setting the background.
        binding.container.background = gradientDrawable
    }

    /**
     * LayoutParams resolves to FrameLayout.LayoutParams, so the card is centred horizontally at
     * the bottom of its parent, raised by getViewBottomMargin, with a width taken from the theme
     * fraction.
     */
    fun generateLayoutParams(): LayoutParams {
        val layoutParams = LayoutParams(getViewWidth(), LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(0, 0, 0, getViewBottomMargin())
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
        return layoutParams
    }

    private fun applyStyleToInAppMessageView() {
        // With no activity nothing is styled, and onShown is never called.
        currentActivity?.runOnUiThread {
            when (inAppMessage?.style) {
                STYLE_FULL_IMAGE -> applyStyleFullImage()
                STYLE_IMAGE_AND_TEXT -> applyStyleImageAndText()
                STYLE_NO_IMAGE -> applyStyleNoImage()
            }
        }
    }

    /**
     * The order matters: binding must exist first, setBorderRadius must follow the background
     * assignment so its gradient wins, and style application comes last because it reads the views
     * configured above.
     */
    fun inflate() {
        binding = ObsalioInAppMessageBinding.inflate(LayoutInflater.from(context), this, true)
        binding.container.setOnClickListener(this)
        binding.container.background = getContainerLayoutBackground()

        binding.cancelAction.setOnClickListener(this)
        binding.cancelAction.background = cancelActionDrawable

        // The frame and the inner container get the same minimum height, so the card keeps that
        // height even when the text is short.
        minimumHeight = getViewHeight()
        binding.container.minHeight = getViewHeight()
        setDirection()
        setBorderRadius()
        setContainerPadding()
        applyStyleToInAppMessageView()
    }

    private fun applyStyleFullImage() {
        // A transparent container lets the image fill the card; this also discards any background
        // or gradient that inflate() set.
        binding.container.setBackgroundColor(Color.TRANSPARENT)
        setImageView(getImageWidth())
    }

    private fun applyStyleImageAndText() {
        // The value from getImageHeight is what setImageView uses as the image width.
        setImageView(getImageHeight())
        setTextAndHeaderView()
    }

    private fun applyStyleNoImage() {
        setTextAndHeaderView()
        // This style is ready at once, so onShown fires here; the image styles fire it only after
        // a bitmap loads or fails.
        visibilityChangedListener?.onShown(this, inAppMessage)
    }

    private fun setImageView(imageWidth: Int) {
        val imageUrl = inAppMessage?.image
        // With an empty URL or no fetcher nothing happens, and onShown is never reported for that
        // message.
        if (!TextUtils.isEmpty(imageUrl) && imageFetcher != null) {
            imageFetcher?.fetchInAppMessagePicture(imageUrl, object : RequestListener<Bitmap> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>,
                    isFirstResource: Boolean
                ): Boolean {
                    // A failed load falls back to text-only content and still reports onShown;
                    // returning false lets Glide carry on with its normal failure handling.
                    applyStyleNoImage()
                    return false
                }

                override fun onResourceReady(
                    resource: Bitmap,
                    model: Any,
                    target: Target<Bitmap>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    binding.image.visibility = View.VISIBLE
                    val layoutParams =
                        binding.image.layoutParams as ConstraintLayout.LayoutParams
                    layoutParams.width = imageWidth
                    // The height keeps the bitmap's aspect ratio: width 600 with a 1200×800 bitmap
                    // gives 600 / 1.5 = 400.
                    layoutParams.height =
                        (imageWidth / (resource.width.toFloat() / resource.height)).toInt()
                    // The top margin is added when there is no override (overrideMobileConfig
                    // false or null), or when the override has a zero top padding; a non-zero
                    // override padding already spaces the image.
                    if (inAppMessage == null || inAppMessage?.overrideMobileConfig == true) {
                        if (inAppMessage?.overrideMobileConfig == true) {
                            val paddingTop = (inAppMessage?.paddingTop)?.toIntOrNull() ?: 0
                            if (paddingTop == 0) {
                                layoutParams.topMargin = 10.px
                            }
                        }
                    } else {
                        layoutParams.topMargin = 10.px
                    }
                    // Unlike the top margin, a null overrideMobileConfig adds no left margin,
                    // because neither branch matches.
                    if (inAppMessage?.overrideMobileConfig == false) {
                        layoutParams.leftMargin = 10.px
                    } else if (inAppMessage?.overrideMobileConfig == true) {
                        val paddingLeft = (inAppMessage?.paddingLeft)?.toIntOrNull() ?: 0
                        if (paddingLeft == 0) {
                            layoutParams.leftMargin = 10.px
                        }
                    }
                    // The layout params were changed in place, so a new layout pass is needed for
                    // the size and margins to take effect.
                    binding.image.requestLayout()
                    binding.image.setImageBitmap(resource)
                    visibilityChangedListener?.onShown(this@InAppMessageView, inAppMessage)
                    return false
                }
            })
        }
    }

    private fun setTextAndHeaderView() {
        val header = inAppMessage?.header
        // Each of title and text is made visible only when its string is non-empty.
        if (!TextUtils.isEmpty(header)) {
            binding.title.visibility = View.VISIBLE
            // Sizes are applied as raw pixels, matching the pixel values that getTitleSize
            // returns.
            binding.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTitleSize())
            binding.title.setTextColor(getTitleColor())
            binding.title.typeface = getTitleAndTextFont(binding.title.typeface)
            binding.title.text = header
            // For the title, a null overrideMobileConfig leaves the margin untouched, while false,
            // or true with zero top padding, sets it.
            if (inAppMessage?.overrideMobileConfig == null || inAppMessage?.overrideMobileConfig == true) {
                if (inAppMessage?.overrideMobileConfig == true) {
                    val paddingTop = (inAppMessage?.paddingTop)?.toIntOrNull() ?: 0
                    if (paddingTop == 0) {
                        val lp = (binding.title.layoutParams as ConstraintLayout.LayoutParams)
                        lp.topMargin = 20.px
                    }
                }
            } else {
                (binding.title.layoutParams as ConstraintLayout.LayoutParams).topMargin = 20.px
            }
        }
        val text = inAppMessage?.text
        if (!TextUtils.isEmpty(text)) {
            binding.text.visibility = View.VISIBLE
            binding.text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextFontSize())
            binding.text.setTextColor(getTextColor())
            binding.text.typeface = getTitleAndTextFont(binding.text.typeface)
            binding.text.text = text
        }
    }

    private fun getImageWidth(): Int {
        // Horizontal container padding is subtracted so the image fits inside it
        var viewMargin = 0
        if (inAppMessage?.overrideMobileConfig == true) {
            val paddingLeft = (inAppMessage?.paddingLeft)?.toIntOrNull() ?: 0
            val paddingRight = (inAppMessage?.paddingRight)?.toIntOrNull() ?: 0
            viewMargin += paddingLeft + paddingRight
        }
        val fraction = typedArray!!.getInteger(
            R.styleable.InAppMessageStyle_inAppMessageWidth,
            resources.getInteger(R.integer.obsalio_default_vertical_width)
        )

        // In landscape the screen height stands in for the width, so the size tracks the shorter
        // side in both orientations.
        return if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            (resources.displayMetrics.heightPixels * fraction / 100.toDouble()).toInt() - viewMargin
        } else {
            (resources.displayMetrics.widthPixels * fraction / 100.toDouble()).toInt() - viewMargin
        }

    }

    private fun getImageHeight(): Int {
        val fraction = typedArray!!.getInteger(
            R.styleable.InAppMessageStyle_inAppMessageHeight,
            resources.getInteger(R.integer.obsalio_default_vertical_height)
        )
        // This is the reverse of the width getters: portrait uses heightPixels and landscape uses
        // widthPixels.
        return if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            (resources.displayMetrics.widthPixels * fraction / 100.toDouble()).toInt()
        } else {
            (resources.displayMetrics.heightPixels * fraction / 100.toDouble()).toInt()
        }
    }

    private fun getViewWidth(): Int {
        val fraction = typedArray!!.getInteger(
            R.styleable.InAppMessageStyle_inAppMessageWidth,
            resources.getInteger(R.integer.obsalio_default_vertical_width)
        )
        // The same base as getImageWidth, plus the large layout margin on both sides: 972 + 2 × 16
        // = 1004 for a 16 px margin.
        return if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            (resources.displayMetrics.heightPixels * fraction / 100.toDouble()).toInt() + resources.getDimensionPixelOffset(
                R.dimen.obsalio_layout_large_margin
            ) * 2
        } else {
            (resources.displayMetrics.widthPixels * fraction / 100.toDouble()).toInt() + resources.getDimensionPixelOffset(
                R.dimen.obsalio_layout_large_margin
            ) * 2
        }
    }

    private fun getViewHeight(): Int {
        val fraction = typedArray!!.getInteger(
            R.styleable.InAppMessageStyle_inAppMessageHeight,
            resources.getInteger(R.integer.obsalio_default_vertical_height)
        )
        // The minimum card height: the height percentage of the orientation-appropriate side, plus
        // two large margins.
        return if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            (resources.displayMetrics.widthPixels * fraction / 100.toDouble()).toInt() + resources.getDimensionPixelOffset(
                R.dimen.obsalio_layout_large_margin
            ) * 2
        } else {
            (resources.displayMetrics.heightPixels * fraction / 100.toDouble()).toInt() + resources.getDimensionPixelOffset(
                R.dimen.obsalio_layout_large_margin
            ) * 2
        }
    }

    // Used as the bottom margin of the view
    private fun getViewBottomMargin(): Int {
        // The weight is a percentage: 5 on a 2000 px tall portrait screen lifts the card 100 px.
        val weight = typedArray!!.getInteger(
            R.styleable.InAppMessageStyle_inAppMessageWeight,
            resources.getInteger(R.integer.obsalio_default_vertical_weight)
        )
        return if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            (resources.displayMetrics.widthPixels * weight / 100.toDouble()).toInt()
        } else {
            (resources.displayMetrics.heightPixels * weight / 100.toDouble()).toInt()
        }
    }

    private fun getContainerLayoutBackground(): Drawable? {
        // Precedence is the override colour, then a theme drawable, then a theme colour, then the
        // bundled drawable; the override parse sits outside the try, so a bad colour string
        // throws.
        if (inAppMessage?.overrideMobileConfig == true) {
            val backgroundColorString = inAppMessage?.backgroundColor
            if (!backgroundColorString.isNullOrEmpty()) {
                return ColorDrawable(Color.parseColor(backgroundColorString))
            }
        }

        try {
            typedArray?.getDrawable(R.styleable.InAppMessageStyle_inAppMessageBackground)?.let { return it }

            val bgColor = typedArray!!.getColor(
                R.styleable.InAppMessageStyle_inAppMessageBackground, resources.getColor(
                    android.R.color.background_light
                )
            )

            // A theme colour equal to background_light counts as unset, so it falls through to the
            // bundled drawable.
            if (bgColor != resources.getColor(android.R.color.background_light)) {
                return ColorDrawable(bgColor)
            }

            // Also reached when the theme supplies neither a drawable nor a different colour.
            return ResourcesCompat.getDrawable(resources, R.drawable.obsalio_bg_in_app_message, null)
        } catch (e: Exception) {
            return ResourcesCompat.getDrawable(resources, R.drawable.obsalio_bg_in_app_message, null)
        }
    }


    /**
     * A getter rather than a stored value, so the theme attribute is read again on each access;
     * any exception falls back to the bundled cancel icon.
     */
    private val cancelActionDrawable: Drawable?
        get() {
            try {
                typedArray?.getDrawable(R.styleable.InAppMessageStyle_inAppMessageCancelButtonDrawable)
                    ?.let { return it }
                return ResourcesCompat.getDrawable(resources, R.drawable.obsalio_ic_action_cancel, null)
            } catch (e: Exception) {
                return ResourcesCompat.getDrawable(resources, R.drawable.obsalio_ic_action_cancel, null)
            }
        }

    private fun getTitleSize(): Float {
        if (inAppMessage?.overrideMobileConfig == true) {
            // The same override fontSize feeds the title and the body text, and it is used as
            // pixels: "16" means 16 px.
            inAppMessage?.fontSize?.toFloatOrNull()?.let { return it }
        }
        // The theme dimension is already in pixels, which matches the COMPLEX_UNIT_PX unit used by
        // the caller.
        return typedArray!!.getDimensionPixelSize(
            R.styleable.InAppMessageStyle_inAppMessageTitleSize,
            resources.getDimensionPixelSize(R.dimen.obsalio_text_default_size)
        ).toFloat()
    }

    private fun getTitleColor(): Int {
        if (inAppMessage?.overrideMobileConfig == true) {
            // The override fontColor is shared with getTextColor, so title and text get the same
            // colour.
            val fontColorString = inAppMessage?.fontColor
            if (!fontColorString.isNullOrEmpty()) {
                return Color.parseColor(fontColorString)
            }
        }
        return typedArray!!.getColor(
            R.styleable.InAppMessageStyle_inAppMessageTitleColor,
            resources.getColor(android.R.color.primary_text_light)
        )
    }

    private fun getTextFontSize(): Float {
        if (inAppMessage?.overrideMobileConfig == true) {
            inAppMessage?.fontSize?.toFloatOrNull()?.let {
                return it
            }
        }
        // The fallback is the small text dimension, whereas the title falls back to the default
        // size.
        return typedArray!!.getDimensionPixelSize(
            R.styleable.InAppMessageStyle_inAppMessageTextSize,
            resources.getDimensionPixelSize(R.dimen.obsalio_text_small_size)
        ).toFloat()
    }

    private fun getTextColor(): Int {
        if (inAppMessage?.overrideMobileConfig == true) {
            val fontColorString = inAppMessage?.fontColor
            if (!fontColorString.isNullOrEmpty()) {
                return Color.parseColor(fontColorString)
            }
        }
        return typedArray!!.getColor(
            R.styleable.InAppMessageStyle_inAppMessageTextColor,
            resources.getColor(android.R.color.primary_text_light)
        )
    }

    /**
     * An override family is treated as an asset path unless it is empty or FONT_DEFAULT; otherwise
     * the theme's font path is loaded. Any exception while loading keeps the typeface the view
     * already had.
     */
    private fun getTitleAndTextFont(currentTypeface: Typeface): Typeface {
        try {
            if (inAppMessage?.overrideMobileConfig == true) {
                inAppMessage?.fontFamily?.let {
                    if (it.isNotEmpty() && it != FONT_DEFAULT) {
                        return Typeface.createFromAsset(resources.assets, it)
                    }
                }
            }
            val fontPath = typedArray!!.getString(R.styleable.InAppMessageStyle_inAppMessageFontPath)
            return Typeface.createFromAsset(resources.assets, fontPath)
        } catch (e: Exception) {
            return currentTypeface
        }


    }

    /**
     * Each callback passes the view itself, so the listener can detach it; onShown comes from
     * style application, while onDismiss and onOpen come from taps.
     */
    interface OnVisibilityChangedListener {
        fun onShown(view: InAppMessageView?, message: InAppMessage?)
        fun onDismiss(view: InAppMessageView?, message: InAppMessage?)
        fun onOpen(view: InAppMessageView?, message: InAppMessage?)
    }

    companion object {
        /**
         * Compared with the message's direction; any other value keeps the XML layout as inflated.
         */
        private const val DIRECTION_LEFT_TO_RIGHT = 0
        private const val DIRECTION_RIGHT_TO_LEFT = 1

        /**
         * Compared with the message's style; any other value applies no style, and onShown is
         * never called.
         */
        private const val STYLE_NO_IMAGE = 0
        private const val STYLE_IMAGE_AND_TEXT = 1
        private const val STYLE_FULL_IMAGE = 2

        /**
         * A fontFamily with this value skips the override and uses the theme font path instead.
         */
        private const val FONT_DEFAULT = "default"
    }
}
