/*
 * Provides a list row that hosts an ad view and requests banners into it. Each instance takes a
 * sequential internal id, which appears in its request source label. initialize finds the ad view,
 * its parent and the loading image, then subscribes to ad sync metadata. requestAd builds
 * parameters from the AdCellItem and queues a banner request. The listener it makes sets adLoaded
 * and posts onAdLoaded after both success and failure. Once an ad has loaded, getViewHeight
 * reports the ad's measured height. The ad factory, sync controller and AdCellItem must be set
 * before requestAd runs.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AdCellItem;
import com.mirabex.tunekast3.models.AdSyncData;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.ads.AdMarvelBannerRequest;
import com.mirabex.tunekast3.utils.ads.AdMarvelFactory;
import com.mirabex.tunekast3.utils.ads.AdMetadataReceiver;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.axhive.utils.StringUtils;

import java.util.Map;

public class VerticalViewAdCell extends VerticalItemView implements VerticalUiController.ActivityListener, AdMetadataReceiver {
	/**
	 * The counter is shared by all instances and not synchronized. Ids start at 1 and rise once
	 * per construction.
	 */
	private static int internalIdCounter = 0;
	
	public static int nextId() {
		internalIdCounter++;
		return internalIdCounter;
	}
	
	private int internalId;
	private boolean adLoaded;
	/**
	 * Stays true until setViewJsutCreated clears it. While it is true, requestAd leaves the ad
	 * view under its original parent.
	 */
	private boolean viewJsutCreated;
	/**
	 * Posted to the controller's handler after a load both succeeds and fails, with this cell as
	 * its parameter.
	 */
	private RunnableWithParams<VerticalViewAdCell> onAdLoaded;
	
	private AdMarvelFactory adMarvelFactory;
	private AdSyncController adSyncController;
	
	private AdCellItem adCellItem;
	private AdMarvelView adView;
	private AdMarvelView.AdMarvelViewListener adListener;
	private ImageView adLoadingImage;
	private RelativeLayout adParentView;
	
	public void setAdMarvelFactory(AdMarvelFactory adMarvelFactory) {
		this.adMarvelFactory = adMarvelFactory;
	}
	
	public void setAdSyncController(AdSyncController adSyncController) {
		this.adSyncController = adSyncController;
	}

	public VerticalViewAdCell(Context context) {
		super(context);
		adLoaded = false;
		viewJsutCreated = true;
		internalId = nextId();
	}

    public VerticalViewAdCell(Context context, AttributeSet attrs) {
    	super(context, attrs);
		adLoaded = false;
		viewJsutCreated = true;
		internalId = nextId();
    }
    
    public VerticalViewAdCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		adLoaded = false;
		viewJsutCreated = true;
		internalId = nextId();
    }
    
	public int getInternalId() {
		return internalId;
	}
	
	public AdMarvelView getAdMarvelView() {
		return adView;
	}
	
	public void setAdCellItem(AdCellItem adCellItem) {
		this.adCellItem = adCellItem;
	}
	
	public AdCellItem getAdCellItem() {
		return adCellItem;
	}
	
	@Override
	public void initialize() {
		super.initialize();
		
		viewJsutCreated = true;
		
		adView = (AdMarvelView)findViewById(R.id.admarvel_view);
		// The original parent is kept so requestAd can later detach the ad view from it.
		adParentView = (RelativeLayout)adView.getParent();
		adLoadingImage = (ImageView)findViewById(R.id.ad_loading_image);
		
		// onAdMetadata can be called from this point on.
		controller.getAdSyncController().registerAdMetadataReceiver(this, "Ad Cell, initialize");
	}
	
	public ImageView getAdLoadingImage() {
		return adLoadingImage;
	}

	public void setOnAdLoaded(RunnableWithParams<VerticalViewAdCell> onAdLoaded) {
		this.onAdLoaded = onAdLoaded;
	}
	
	public boolean isAdLoaded() {
		return adLoaded;
	}
	
	@Override
	public void onAdMetadata() {
		LogFactory.get().i(AdSyncData.class, "onAdMetadata");
		LogFactory.get().i(AdSyncData.class, "isAdLoaded, adSync = " + adSyncController.getAdSync());
		// The list scrolls to this cell's data only when the ad sync value is non-empty, but a new
		// request is made in either case.
		if (!StringUtils.isEmpty(adSyncController.getAdSync())) {
			controller.scrollTo(data);
		}	
		requestAd(controller.getMainActivity(), true, "adSync received");
		((AdBlockItem)data.getBlock()).resetAdPooling();
	}
	
	public void requestAd(Activity activity, boolean adSync, String descr) {
		// The listener is created on the first request and reused for every later request from
		// this cell.
		if (adListener == null) {
			adListener = adMarvelFactory.createAdViewListener(new Runnable() {
				public void run() {
					adLoaded = true;
					LogFactory.get().i(VerticalViewAdCell.class, "AdCell: ad was recevied");
					if (onAdLoaded != null) {
						onAdLoaded.setParam(VerticalViewAdCell.this);
						controller.getHandler().post(onAdLoaded);
					}
				}
			}, 
			new Runnable() {
				public void run() {
					adLoaded = false;
					LogFactory.get().e(VerticalViewAdCell.class, "AdCell: fail to recevied ad");
					if (onAdLoaded != null) {
						onAdLoaded.setParam(VerticalViewAdCell.this);
						controller.getHandler().post(onAdLoaded);
					}
				}
			}, "AdCell");
		} 
		
		// The tag records whether this request came from an ad sync event.
		setTag(R.id.block_view_cell_ad_sync_tag, adSync);

		if (!viewJsutCreated) {
			if (adView.getParent() != controller.getAdMarvelHidedLayout()) {
				// When the view is no longer new and the view three levels above the ad view is
				// null, the ad view moves from its original parent into the controller's hidden ad
				// layout.
				if (adView.getParent().getParent().getParent() == null) {
					adParentView.removeView(adView);
					controller.getAdMarvelHidedLayout().addView(adView);
				}
			}
		}

    	ViewGroup.LayoutParams params = adView.getLayoutParams();
        // Wrap-content lets the ad take the size of whatever banner loads, which getViewHeight
        // then measures.
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        adView.setLayoutParams(params);
		
		Map<String, Object> adParameters = MirabexAppUtils.createMapFromAdParameters(adCellItem.getAdDisplayParameters());
		// For example, cell 3 asked from onAdMetadata gives "CellAd-3, from:adSync received".
		String adMarvelRequestSource = "CellAd-" + getInternalId() + ", from:" + descr;
		// The same map goes to the sync controller, then to the factory, then into the request.
		controller.getAdSyncController().updateTargetParameters(adParameters, adMarvelRequestSource);
		adMarvelFactory.setAdditionalParams(adParameters);
		
		AdMarvelBannerRequest adRequest = new AdMarvelBannerRequest(adMarvelRequestSource, adParameters, adCellItem.getAdDisplayPartnerId(), adCellItem.getAdDisplaySiteId(), activity, adListener, adView, controller.getHandler());
		controller.getAdMarvelRequestController().addRequest(adRequest);
	}

	@Override
	public int getViewHeight() {
		if (adView != null && isAdLoaded()) {
			// With unspecified specs the ad reports its natural height. Until a load succeeds, the
			// base class height is used.
			adView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			return adView.getMeasuredHeight();
		} else {
			return super.getViewHeight();
		}
	}

	public interface OnAdLoaded {
		void run(VerticalViewAdCell view);
	}

	@Override
	public void onPause(Activity activity) {
		// This and onResume pass the activity lifecycle on to the ad view. They need initialize to
		// have run, because adView is null before that.
		adView.pause(activity);
	}

	@Override
	public void onResume(Activity activity) {
		adView.resume(activity);
	}

	public boolean isViewJsutCreated() {
		return viewJsutCreated;
	}

	public void setViewJsutCreated(boolean viewJsutCreated) {
		this.viewJsutCreated = viewJsutCreated;
	}
}
