package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.verticalui.ChangeMultistationHelper;
import com.mirabex.tunekast3.verticalui.VerticalUiController;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import java.util.ArrayList;

import roboguice.RoboGuice;

/**
 * Owns the application's ObjectManager. Screens prepare the managed controllers through Builder
 * for their init step: 1 main screen, 2 ad screens, 3 every screen.
 */
@Singleton
public class ObjectManagerHelper
{
	/**
	 * The managed controllers, in the order they are configured and initialized.
	 */
	private static final Class<?>[] MANAGED = {
		AudioServiceController.class,		// 0
		InterstitialController.class,		// 1
		AudioUiController.class,			// 2
		VerticalUiController.class,			// 3
		AdSyncController.class,				// 6
		BroadcastManager.class				// 7
	};

	private final ObjectManager manager = new ObjectManager();

	public ObjectManager manager()
	{
		return manager;
	}

	/**
	 * Collects what a screen hands to the managed controllers. prepareAll() passes the builder
	 * itself to every configure(context, params).
	 */
	public static class Builder
	{
		private Context context;
		private ObjectManagerHelper helper;
		private int stage;

		private HandlerWrapper handlerWrapper;
		private ListView listView;
		private ViewGroup adMarvelHidedLayout;
		private PageMaster pageMaster;

		private Builder(Context context, ObjectManagerHelper helper, int stage)
		{
			this.context = context;
			this.helper = helper;
			this.stage = stage;
		}

		public static Builder create(Context context, ObjectManagerHelper helper, int stage)
		{
			return new Builder(context, helper, stage);
		}

		/**
		 * Gets each managed controller from the injector, registers it under its id, then
		 * configures and initializes all of them for this builder's step.
		 */
		public void prepareAll()
		{
			Injector injector = RoboGuice.getInjector(context);
			ArrayList<ObjectManager.ManagedObject> objects = new ArrayList<ObjectManager.ManagedObject>();
			for (Class<?> type : MANAGED)
			{
				ObjectManager.ManagedObject object = (ObjectManager.ManagedObject) injector.getInstance(type);
				helper.manager().register(object);
				objects.add(object);
			}
			for (ObjectManager.ManagedObject object : objects)
			{
				object.configure(context, this);
				object.initialize(context, stage);
			}
		}

		/**
		 * No managed controller reads the multistation helper, the storage DAO or the RSS
		 * headlines, so their setters only keep the screens' chains.
		 */
		public Builder setChangeMultistationHelper(ChangeMultistationHelper changeMultistationHelper)
		{
			return this;
		}

		public Builder setHandlerWrapper(HandlerWrapper handlerWrapper)
		{
			this.handlerWrapper = handlerWrapper;
			return this;
		}

		public Builder setListView(ListView listView)
		{
			this.listView = listView;
			return this;
		}

		public Builder setAdMarvelHidedLayout(ViewGroup adMarvelHidedLayout)
		{
			this.adMarvelHidedLayout = adMarvelHidedLayout;
			return this;
		}

		public Builder setPageMaster(PageMaster pageMaster)
		{
			this.pageMaster = pageMaster;
			return this;
		}

		public Builder setStorageDAO(StorageDAO storageDAO)
		{
			return this;
		}

		public Builder setRssHeadlines(int rssHeadlines)
		{
			return this;
		}

		public HandlerWrapper getHandlerWrapper()
		{
			return handlerWrapper;
		}

		public ListView getListView()
		{
			return listView;
		}

		public ViewGroup getAdMarvelHidedLayout()
		{
			return adMarvelHidedLayout;
		}

		public PageMaster getPageMaster()
		{
			return pageMaster;
		}
	}
}
