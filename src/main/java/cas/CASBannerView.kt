package cas

import ads.MediationManager
import android.content.Context
import android.util.AttributeSet
import com.velvovik.internal.impl.BannerView

/**
 * The banner view an app places in code or in an XML layout.
 */
class CASBannerView : BannerView {
    constructor(context: Context, manager: MediationManager?) : super(context, manager)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0)
}
