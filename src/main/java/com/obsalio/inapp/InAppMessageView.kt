/*
 * Renders one in-app message as a bottom-anchored card inside a FrameLayout. It combines theme
 * attributes from ObsalioInAppMessageStyle with per-message overrides, which apply only when the
 * message's overrideMobileConfig is true. A caller builds it through the internal constructor,
 * which stores the message, image fetcher, listener and activity and loads the styled attributes,
 * then calls inflate(). inflate() binds the layout, sets backgrounds, click handling and minimum
 * heights, arranges direction, radius and padding, and finally picks a style on the activity's UI
 * thread. The listener hears onShown once an image has loaded or a text-only card is laid out, and
 * onOpen or onDismiss from taps, while generateLayoutParams gives a FrameLayout parent the
 * screen-percentage width and bottom margin.
 */
package com.obsalio.inapp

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
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.ColorInt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.res.ResourcesCompat
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.obsalio.ImageFetcher
import com.obsalio.R
import com.obsalio.databinding.ObsalioInAppMessageBinding
import com.obsalio.px
import com.obsalio.inapp.models.InAppMessage

/**
 * The JvmOverloads constructors only build an empty FrameLayout; without the internal constructor,
 * inAppMessage, imageFetcher, the listener and typedArray all stay null.
 */
class InAppMessageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr), View.OnClickListener {

    /**
     * Callbacks through which the host learns of the card's lifecycle; the view only reports these
     * events and never removes or hides itself.
     */
    interface OnVisibilityChangedListener {
        fun onShown(view: InAppMessageView?, message: InAppMessage?)
        fun onDismiss(view: InAppMessageView?, message: InAppMessage?)
        fun onOpen(view: InAppMessageView?, message: InAppMessage?)
    }

    /**
     * Set only by inflate(); any styling method that touches it earlier throws, because the
     * property is lateinit.
     */
    private lateinit var binding: ObsalioInAppMessageBinding

    /**
     * The message being shown; its override fields (padding, radius, colors, font) are read only
     * when overrideMobileConfig is true.
     */
    private var inAppMessage: InAppMessage? = null

    private var visibilityChangedListener: OnVisibilityChangedListener? = null

    private var imageFetcher: ImageFetcher? = null

    /**
     * Theme attributes loaded by the internal constructor; most size, color and background lookups
     * below dereference it with !!.
     */
    private var typedArray: TypedArray? = null

    /**
     * Used only to post styling onto the UI thread; it is cleared on detach, so later styling
     * calls do nothing.
     */
    private var currentActivity: Activity? = null

    private fun setDirection() {
        // Only DIRECTION_RIGHT and DIRECTION_LEFT change anything; a null or other direction keeps
        // the constraints from the inflated layout.
        val direction = inAppMessage?.direction

        direction?.let { value ->
            when (value) {
                // Image on the right, text aligned right
                InAppMessage.DIRECTION_RIGHT -> {
                    val constraintSet = ConstraintSet()
                    // clone copies the container's current constraints so title and text keep
                    // their vertical links, and clear then drops every constraint on the image
                    // before it is reattached to one side.
                    constraintSet.clone(binding.container)
                    constraintSet.clear(R.id.image)
                    constraintSet.connect(R.id.image, ConstraintSet.TOP, R.id.container, ConstraintSet.TOP, 0)
                    constraintSet.connect(R.id.image, ConstraintSet.RIGHT, R.id.container, ConstraintSet.RIGHT, 0)
                    constraintSet.connect(R.id.title, ConstraintSet.LEFT, R.id.container, ConstraintSet.LEFT, 0)
                    // The 30 is a raw pixel margin between the text column and the image.
                    constraintSet.connect(R.id.title, ConstraintSet.RIGHT, R.id.image, ConstraintSet.LEFT, 30)
                    constraintSet.connect(R.id.text, ConstraintSet.LEFT, R.id.container, ConstraintSet.LEFT, 0)
                    constraintSet.connect(R.id.text, ConstraintSet.RIGHT, R.id.image, ConstraintSet.LEFT, 30)
                    constraintSet.applyTo(binding.container)
                    binding.text.gravity = Gravity.RIGHT
                    binding.title.gravity = Gravity.RIGHT
                }
                // Image on the left, text aligned left
                InAppMessage.DIRECTION_LEFT -> {
                    val constraintSet = ConstraintSet()
                    constraintSet.clone(binding.container)
                    constraintSet.clear(R.id.image)
                    constraintSet.connect(R.id.image, ConstraintSet.TOP, R.id.container, ConstraintSet.TOP, 0)
                    constraintSet.connect(R.id.image, ConstraintSet.LEFT, R.id.container, ConstraintSet.LEFT, 0)
                    constraintSet.connect(R.id.title, ConstraintSet.LEFT, R.id.image, ConstraintSet.RIGHT, 30)
                    constraintSet.connect(R.id.title, ConstraintSet.RIGHT, R.id.container, ConstraintSet.RIGHT, 0)
                    constraintSet.connect(R.id.text, ConstraintSet.LEFT, R.id.image, ConstraintSet.RIGHT, 30)
                    constraintSet.connect(R.id.text, ConstraintSet.RIGHT, R.id.container, ConstraintSet.RIGHT, 0)
                    constraintSet.applyTo(binding.container)
                    binding.text.gravity = Gravity.LEFT
                    binding.title.gravity = Gravity.LEFT
                }
            }
        }
    }

    private fun setContainerPadding() {
        // Override padding values are parsed as plain integers and passed to setPadding as pixels;
        // a null or non-numeric side becomes 0, and nothing changes when overrides are off.
        inAppMessage?.let { notNullInAppMessage ->
            if (notNullInAppMessage.overrideMobileConfig) {
                val paddingLeft = notNullInAppMessage.paddingLeft?.toIntOrNull() ?: 0
                val paddingTop = notNullInAppMessage.paddingTop?.toIntOrNull() ?: 0
                val paddingRight = notNullInAppMessage.paddingRight?.toIntOrNull() ?: 0
                val paddingBottom = notNullInAppMessage.paddingBottom?.toIntOrNull() ?: 0
                binding.container.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
            }
        }
    }

    private fun setBorderRadius() {
        inAppMessage?.let { notNullInAppMessage ->
            if (notNullInAppMessage.overrideMobileConfig) {
                // Without a parseable radius the method returns here and the background chosen in
                // inflate() stays; with one, such as "12", a drawable with 12f px corners replaces
                // it, filled with backgroundColor or background_light.
                val borderRadius = notNullInAppMessage.borderRadius?.toFloatOrNull() ?: return
                val backgroundDrawable = GradientDrawable()
                backgroundDrawable.cornerRadius = borderRadius
                val backgroundColor = notNullInAppMessage.backgroundColor
                if (!backgroundColor.isNullOrEmpty()) {
                    // A string Color.parseColor cannot read falls back to the default background.
                    backgroundDrawable.setColor(runCatching { Color.parseColor(backgroundColor) }
                        .getOrDefault(resources.getColor(android.R.color.background_light)))
                } else {
                    backgroundDrawable.setColor(resources.getColor(android.R.color.background_light))
                }
                binding.container.background = backgroundDrawable
            }
        }
    }

    private fun applyStyleToInAppMessageView() {
        // Nothing runs if currentActivity is null, as after detach; runOnUiThread runs the block
        // at once on the UI thread and posts it otherwise. A null or unknown style leaves only the
        // setup done by inflate().
        currentActivity?.runOnUiThread {
            when (inAppMessage?.style) {
                InAppMessage.STYLE_FULL_IMAGE -> applyStyleFullImage()
                InAppMessage.STYLE_IMAGE_AND_TEXT -> applyStyleImageAndText()
                InAppMessage.STYLE_NO_IMAGE -> applyStyleNoImage()
                else -> {}
            }
        }
    }

    private fun applyStyleFullImage() {
        // Makes the container background transparent, replacing whatever inflate() or
        // setBorderRadius put there, including a rounded override background.
        binding.container.setBackgroundColor(Color.TRANSPARENT)
        setImageView(getImageWidth())
    }

    private fun applyStyleImageAndText() {
        // Text is set straight away while the image loads asynchronously, so onShown for this
        // style comes only from the image callback.
        setImageView(getImageHeight())
        setTextAndHeaderView()
    }

    private fun applyStyleNoImage() {
        // Also serves as the fallback when an image fails to load, so a message whose image can't
        // be fetched still shows its header and text and still reports onShown.
        setTextAndHeaderView()
        visibilityChangedListener?.onShown(this, inAppMessage)
    }

    private fun setImageView(imageWidth: Int) {
        val currentInAppMessage = inAppMessage
        val currentImageFetcher = imageFetcher

        // Does nothing when the message has no image URL or there is no fetcher; in that case no
        // onShown is sent from here.
        if (!TextUtils.isEmpty(currentInAppMessage?.image) && currentImageFetcher != null) {
            val imageUrl = currentInAppMessage?.image
            currentImageFetcher.fetchInAppMessagePicture(imageUrl, object : RequestListener<Bitmap> {

                override fun onLoadFailed(
                    e: GlideException?, model: Any?,
                    target: Target<Bitmap>,
                    isFirstResource: Boolean
                ): Boolean {
                    applyStyleNoImage()
                    // Returning false lets Glide continue its normal failure handling on the
                    // target after this listener runs.
                    return false
                }

                override fun onResourceReady(
                    resource: Bitmap, model: Any,
                    target: Target<Bitmap>?, dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    binding.image.apply {
                        visibility = View.VISIBLE
                        val params = layoutParams as ConstraintLayout.LayoutParams
                        params.width = imageWidth
                        // Height keeps the bitmap's aspect ratio: with imageWidth 940 and a
                        // 1200×600 bitmap the ratio is 2.0, giving a 470 px height.
                        params.height =
                            (imageWidth / (resource.width.toFloat() / resource.height.toFloat())).toInt()

                        // A 10.px top margin is added when overrides are off, or when the override
                        // top padding is missing, non-numeric or 0, which keeps the image off the
                        // container's top edge when no top padding is set.
                        if ((currentInAppMessage != null && !currentInAppMessage.overrideMobileConfig)
                            || (currentInAppMessage != null && currentInAppMessage.overrideMobileConfig
                                    && (currentInAppMessage.paddingTop?.toIntOrNull() ?: 0) == 0)
                        ) {
                            params.topMargin = 10.px
                        }

                        // Same rule for the left side, checked against paddingLeft.
                        if ((currentInAppMessage != null && !currentInAppMessage.overrideMobileConfig)
                            || (currentInAppMessage != null && currentInAppMessage.overrideMobileConfig
                                    && (currentInAppMessage.paddingLeft?.toIntOrNull() ?: 0) == 0)
                        ) {
                            params.leftMargin = 10.px
                        }
                        // requestLayout makes the new width, height and margins take effect before
                        // the bitmap is set and onShown fires.
                        requestLayout()
                        setImageBitmap(resource)
                        visibilityChangedListener?.onShown(this@InAppMessageView, inAppMessage)
                    }
                    // false leaves Glide to deliver the bitmap to the target as usual.
                    return false
                }
            })
        }
    }

    private fun setTextAndHeaderView() {
        val currentInAppMessage = inAppMessage
        // Header and body are each shown only when non-empty; an empty one keeps the visibility it
        // has in the layout.
        if (!TextUtils.isEmpty(currentInAppMessage?.header)) {
            binding.title.apply {
                visibility = View.VISIBLE
                // titleSize is already in pixels, so COMPLEX_UNIT_PX keeps an override such as
                // "18" at 18 px instead of scaling it.
                setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize)
                setTextColor(titleColor)
                val font = typeface
                // The view's current typeface is passed in as the fallback for when no font can be
                // loaded.
                val typeface: Typeface = getTitleAndTextFont(font)
                setTypeface(typeface)
                text = inAppMessage?.header

                // The 20.px title top margin follows the same padding rule as the image's top
                // margin.
                if ((currentInAppMessage != null && !currentInAppMessage.overrideMobileConfig)
                    || (currentInAppMessage != null && currentInAppMessage.overrideMobileConfig
                            && (currentInAppMessage.paddingTop?.toIntOrNull() ?: 0) == 0)) {
                    val layoutParams: ConstraintLayout.LayoutParams = layoutParams as ConstraintLayout.LayoutParams
                    layoutParams.topMargin = 20.px
                }
            }
        }

        if (!TextUtils.isEmpty(currentInAppMessage?.text)) {
            binding.text.apply {
                visibility = View.VISIBLE
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textFontSize)
                val color = textColor
                setTextColor(color)
                val font = typeface
                val typeface: Typeface = getTitleAndTextFont(font)
                setTypeface(typeface)
                text = inAppMessage?.text
            }
        }
    }

    /**
     * A percentage of the screen minus override horizontal padding: with the width attribute at
     * 90, a 1080 px wide portrait screen and paddings "16" and "16", this gives 972 - 32 = 940 px.
     */
    private fun getImageWidth(): Int {
        val currentInAppMessage = inAppMessage
        var imageMargin = 0

        if (currentInAppMessage != null && currentInAppMessage.overrideMobileConfig) {
            val paddingLeft = currentInAppMessage.paddingLeft?.toIntOrNull() ?: 0
            val paddingRight = currentInAppMessage.paddingRight?.toIntOrNull() ?: 0
            imageMargin += paddingLeft + paddingRight
        }

        val width = typedArray!!.getInteger(
                R.styleable.InAppMessageStyle_inAppMessageWidth,
                resources.getInteger(R.integer.obsalio_default_vertical_width)
        )

        // In landscape the percentage is taken of heightPixels instead, so on a device that is
        // taller than wide in portrait it always applies to the shorter side.
        if (resources.configuration.orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            return (resources.displayMetrics.heightPixels.toDouble() * width.toDouble() / 100.0).toInt() - imageMargin
        }

        return (resources.displayMetrics.widthPixels.toDouble() * width.toDouble() / 100.0).toInt() - imageMargin
    }

    /**
     * Mirrors getImageWidth with the height percentage: heightPixels in portrait, widthPixels in
     * landscape, and no padding subtracted.
     */
    private fun getImageHeight(): Int {
        val height = typedArray!!.getInteger(
            R.styleable.InAppMessageStyle_inAppMessageHeight,
            resources.getInteger(R.integer.obsalio_default_vertical_height)
        )
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return (resources.displayMetrics.widthPixels.toDouble() * height / 100.0).toInt()
        }
        return (resources.displayMetrics.heightPixels.toDouble() * height / 100.0).toInt()
    }

    /**
     * Card width: the same percentage as getImageWidth plus twice obsalio_layout_large_margin,
     * with no override padding subtracted.
     */
    private fun getViewWidth(): Int {
        val width = typedArray!!.getInteger(
                R.styleable.InAppMessageStyle_inAppMessageWidth,
                resources.getInteger(R.integer.obsalio_default_vertical_width)
        )
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return (resources.displayMetrics.heightPixels.toDouble() * width / 100.0).toInt() +
                    resources.getDimensionPixelOffset(R.dimen.obsalio_layout_large_margin) * 2
        }
        return (resources.displayMetrics.widthPixels.toDouble() * width / 100.0).toInt() +
                resources.getDimensionPixelOffset(R.dimen.obsalio_layout_large_margin) * 2
    }

    /**
     * Minimum card height as a screen percentage plus two large margins; inflate() applies it to
     * both this view and the container.
     */
    private fun getViewHeight(): Int {
        val height = typedArray!!.getInteger(
                R.styleable.InAppMessageStyle_inAppMessageHeight,
                resources.getInteger(R.integer.obsalio_default_vertical_height)
        )

        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return (resources.displayMetrics.widthPixels.toDouble() * height / 100.0).toInt() +
                    resources.getDimensionPixelOffset(R.dimen.obsalio_layout_large_margin) * 2
        }

        return (resources.displayMetrics.heightPixels.toDouble() * height / 100.0).toInt() +
                resources.getDimensionPixelOffset(R.dimen.obsalio_layout_large_margin) * 2
    }

    /**
     * Bottom margin for generateLayoutParams, a percentage of heightPixels in portrait or
     * widthPixels in landscape; with weight 10 on a 2400 px tall portrait screen this is 240 px.
     */
    private fun getViewBottomMargin(): Int {
        val weight = typedArray!!.getInteger(
                R.styleable.InAppMessageStyle_inAppMessageWeight,
                resources.getInteger(R.integer.obsalio_default_vertical_weight)
        )

        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return (resources.displayMetrics.widthPixels.toDouble() * weight / 100.0).toInt()
        }

        return (resources.displayMetrics.heightPixels.toDouble() * weight / 100.0).toInt()
    }

    private fun getContainerLayoutBackground(): Drawable? {
        // Order of choice: a parseable override backgroundColor, then a drawable theme attribute,
        // then a theme color, then the bundled obsalio_bg_in_app_message.
        val currentInAppMessage = inAppMessage

        if (currentInAppMessage != null && currentInAppMessage.overrideMobileConfig) {
            val backgroundColor = currentInAppMessage.backgroundColor
            if (!backgroundColor.isNullOrEmpty()) {
                // An override color that can't be read falls back to the theme's background.
                runCatching { Color.parseColor(backgroundColor) }.getOrNull()?.let { return ColorDrawable(it) }
            }
        }

        return try {
            val background = typedArray!!.getDrawable(
                    R.styleable.InAppMessageStyle_inAppMessageBackground
            )
            if (null != background) {
                background
            } else {
                val backgroundColor = typedArray!!.getColor(
                        R.styleable.InAppMessageStyle_inAppMessageBackground,
                        resources.getColor(android.R.color.background_light)
                )
                // A theme color equal to background_light can't be told apart from the
                // missing-attribute default here, so it yields the bundled drawable and not a flat
                // color.
                if (backgroundColor != resources.getColor(android.R.color.background_light)) {
                    ColorDrawable(backgroundColor)
                } else {
                    ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.obsalio_bg_in_app_message,
                            null
                    )
                }
            }
        } catch (ignore: Exception) {
            // Any failure while reading the attribute also falls back to the bundled drawable.
            ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.obsalio_bg_in_app_message,
                    null
            )
        }
    }

    /**
     * The theme's cancel drawable when present; a null typedArray, a missing attribute or a read
     * failure gives obsalio_ic_action_cancel.
     */
    private fun getCancelActionDrawable(): Drawable? {
        return try {
            typedArray?.getDrawable(
                    R.styleable.InAppMessageStyle_inAppMessageCancelButtonDrawable
            )
                    ?: ResourcesCompat.getDrawable(resources, R.drawable.obsalio_ic_action_cancel, null)
        } catch (ignore: Exception) {
            ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.obsalio_ic_action_cancel, null
            )
        }
    }

    @Suppress("deprecation")
    private val titleSize: Float
        get() {
            // An override fontSize counts only if it parses as a float, and is then used as
            // pixels; otherwise the theme title size applies, defaulting to
            // obsalio_text_default_size.
            val titleFontSize = inAppMessage?.fontSize

            if (inAppMessage != null && inAppMessage?.overrideMobileConfig == true
                && titleFontSize?.toFloatOrNull() != null
            ) {
                return titleFontSize.toFloat()
            }

            return typedArray!!.getDimensionPixelSize(
                    R.styleable.InAppMessageStyle_inAppMessageTitleSize,
                    resources.getDimensionPixelSize(R.dimen.obsalio_text_default_size)
            ).toFloat()
        }

    @get:ColorInt
    private val titleColor: Int
        get() {
            // An override fontColor that Color.parseColor rejects falls through to the theme title
            // color, which defaults to primary_text_light.
            val currentInAppMessage = inAppMessage
            if (currentInAppMessage != null && currentInAppMessage.overrideMobileConfig) {
                val fontColor = currentInAppMessage.fontColor
                if (!fontColor.isNullOrEmpty()) {
                    runCatching { Color.parseColor(fontColor) }.getOrNull()?.let { return it }
                }
            }
            return typedArray!!.getColor(
                R.styleable.InAppMessageStyle_inAppMessageTitleColor,
                resources.getColor(android.R.color.primary_text_light)
            )
        }

    @Suppress("deprecation")
    private val textFontSize: Float
        get() {
            // Same override rule as titleSize, with the theme text size defaulting to
            // obsalio_text_small_size.
            val fontSize = inAppMessage?.fontSize

            if (inAppMessage != null && inAppMessage?.overrideMobileConfig == true
                && fontSize?.toFloatOrNull() != null
            ) {
                return fontSize.toFloat()
            }

            return typedArray!!.getDimensionPixelSize(
                R.styleable.InAppMessageStyle_inAppMessageTextSize,
                resources.getDimensionPixelSize(R.dimen.obsalio_text_small_size)
            ).toFloat()
        }

    @get:ColorInt
    private val textColor: Int
        get() {
            // Same override handling as titleColor, falling back to the theme text color.
            val currentInAppMessage = inAppMessage

            if (currentInAppMessage != null && currentInAppMessage.overrideMobileConfig) {
                val fontColor = currentInAppMessage.fontColor
                if (!fontColor.isNullOrEmpty()) {
                    runCatching { Color.parseColor(fontColor) }.getOrNull()?.let { return it }
                }
            }

            return typedArray!!.getColor(
                R.styleable.InAppMessageStyle_inAppMessageTextColor,
                resources.getColor(android.R.color.primary_text_light)
            )
        }

    /**
     * An override fontFamily that is neither empty nor "default" is loaded as an asset path;
     * otherwise the theme font path is used. Any exception, a missing override asset included,
     * returns currentTypeface without trying the theme font.
     */
    private fun getTitleAndTextFont(currentTypeface: Typeface): Typeface {
        return try {
            val currentInAppMessage = inAppMessage

            if (currentInAppMessage != null && currentInAppMessage.overrideMobileConfig) {
                val fontFamily = currentInAppMessage.fontFamily

                if (!fontFamily.isNullOrEmpty()) {
                    if (currentInAppMessage.fontFamily != "default") {
                        return Typeface.createFromAsset(resources.assets, currentInAppMessage.fontFamily)
                    }
                }
            }

            val fontPath =
                typedArray!!.getString(R.styleable.InAppMessageStyle_inAppMessageFontPath)
            Typeface.createFromAsset(resources.assets, fontPath)
        } catch (e: Exception) {
            currentTypeface
        }
    }

    /**
     * Styled attributes come from ObsalioInAppMessageStyle. Every typedArray!! below depends on
     * this constructor having run.
     */
    internal constructor(context: Context, inAppMessage: InAppMessage, imageFetcher: ImageFetcher, visibilityChangedListener: OnVisibilityChangedListener, currentActivity: Activity) : this(context) {
        // All of these fields must be set before inflate() runs, because every styling step reads
        // them.
        this.inAppMessage = inAppMessage
        this.imageFetcher = imageFetcher
        this.visibilityChangedListener = visibilityChangedListener
        // Attributes are read from the style resource itself, not from XML attrs passed to the
        // view.
        typedArray = context.theme.obtainStyledAttributes(
            R.style.ObsalioInAppMessageStyle,
            R.styleable.InAppMessageStyle
        )
        this.currentActivity = currentActivity
    }

    override fun onClick(v: View?) {
        // Taps on the container report onOpen and taps on cancel_action report onDismiss; any
        // other id is ignored. Both click listeners are attached in inflate().
        val viewId = v?.id

        when (viewId) {
            R.id.container -> {
                visibilityChangedListener?.onOpen(this, inAppMessage)
            }

            R.id.cancel_action -> {
                visibilityChangedListener?.onDismiss(this, inAppMessage)
            }
        }
    }

    override fun onDetachedFromWindow() {
        // Dropping the activity reference on detach keeps the view from holding it and turns later
        // applyStyleToInAppMessageView calls into no-ops.
        currentActivity = null
        super.onDetachedFromWindow()
    }

    /**
     * FrameLayout.LayoutParams for a FrameLayout parent: a fixed width from getViewWidth,
     * wrap-content height, centred at the bottom and lifted by getViewBottomMargin.
     */
    fun generateLayoutParams(): LayoutParams {
        val layoutParams = LayoutParams(getViewWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(0, 0, 0, getViewBottomMargin())
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
        return layoutParams
    }

    fun inflate() {
        // Must run after the internal constructor, since every step below reads the message,
        // typedArray or binding.
        binding = ObsalioInAppMessageBinding.inflate(LayoutInflater.from(context), this, true)

        binding.container.apply {
            setOnClickListener(this@InAppMessageView)
            background = getContainerLayoutBackground()
        }

        binding.cancelAction.apply {
            setOnClickListener(this@InAppMessageView)
            background = getCancelActionDrawable()
        }

        minimumHeight = getViewHeight()
        binding.container.minHeight = getViewHeight()

        // Order matters here: backgrounds are set first so setBorderRadius can replace them with a
        // rounded one, and the style step runs last because the full-image style resets the
        // background and because the style step is what triggers onShown.
        setDirection()
        setBorderRadius()
        setContainerPadding()
        applyStyleToInAppMessageView()
    }
}
