package com.mirabex.tunekast3.controllers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.axhive.logging.LogFactory;
import com.google.inject.Singleton;

import java.util.Collection;
import java.util.HashMap;

/**
 * Менеджер broadcast ресиверов. Обеспечивает отбработку ситуаций когда из-за разбора 
 * стека активити происходит порядок вызова событий нарушается.
 * Итогом является примерно нижеследущая ошибка:
 * java.lang.IllegalArgumentException: Receiver not registered
 *        at android.app.LoadedApk.forgetReceiverDispatcher
 *        at android.app.ContextImpl.unregisterReceiver
 *        
 *	В связи с чем был класс спроектирован в след.виде. Каждый из receiver-ов 
 *	регистрируется и разрегистрируется менеджером, а не самим себя и для разных
 *  контекстов существует свой набор (группа). Для получения смотрите атрибут
 *  adapter.
 * 
 * На каждое активити необходимо сделать 
 * 	в onResume()
 * 		startReceivers(adapter, type);
 * 	в onPause()
 * 		stopReceivers(adapter, type);
 */
@Singleton
@SuppressWarnings("unused")
public class BroadcastManager implements ObjectManager.ManagedObject
{
	/**
	 * True если надо проверять остановку ресиверов и их регистрацию относительно мест еще и контекстам
	 */
	public static boolean DEBUG_CHECK_CONTEXT = false;
	
	private boolean initialized;
	
	// Types
	public static final int TYPE_PAUSE_RESUME  = 0;
	public static final int TYPE_CREATE_DESTROY = 1;
	public static final int TYPE_MANUAL = 2;
	
	@Override
	public int getName() 
	{
		return 7;
	}
	
	@Override
	public void configure(Context context, Object configParams) 
	{	
	}
	
	@Override
	public void initialize(Context context, int initContext) 
	{
		// Only initContext 3 marks the manager initialized. Other values leave the flag as it was.
		if(initContext == 3)
		{
			initialized = true;
		}
	}

	@Override
	public void dispose() 
	{
		// Groups is locked while every group unregisters its receivers. The map is emptied
		// afterwards, so later calls start with fresh groups.
		synchronized(groups)
		{
			Collection<BroadcastGroup> values = groups.values();
			
			for (BroadcastGroup group  : values)
			{
				if (group != null)
				{
					group.unregisterAllAndClear();
				}
			}
			
			groups.clear();
		}
	
		initialized = false;
	}

	@Override
	public boolean isInitialized() 
	{
		return initialized;
	}
	
	/**
	 * Группы разделяются по адаптерам
	 */
	private HashMap<Integer, BroadcastGroup> groups = new HashMap<Integer, BroadcastGroup>(); 
	
	/**
	 * Получает группу по адаптеру, при isCreate создает ее, если ее нет
	 */
	private BroadcastGroup getGroup(BroadcastGroupAdapter adapter, boolean isCreate)
	{
		BroadcastGroup result = null;
		// Groups are keyed by adapter.hashCode(). The adapter class shown does not override
		// hashCode, so callers must reuse the same adapter instance to reach the same group. A new
		// adapter wrapping the same activity gets a separate group.
		int hashCode = adapter.hashCode();
		
		synchronized(groups)
		{
			result = groups.get(hashCode);
			
			// Only the getOrCreate paths create groups. Lookup, register, start and stop pass
			// false and never leave empty groups behind.
			if(result ==  null && isCreate)
			{
				result = new BroadcastGroup( adapter.getName(), adapter );
				groups.put(hashCode, result);
			}
		}
		
		return result;
	}
	
	public BroadcastGroup getOrCreateGroup(BroadcastGroupAdapter adapter)
	{
		return getGroup( adapter, true );
	}
	
	public ManagedBroadcast getReceiver(BroadcastGroupAdapter adapter, BroadcastReceiver broadcastReceiver)
	{
		ManagedBroadcast result = null;
		
		// Null when the adapter has no group or the receiver was never added to it.
		BroadcastGroup group = getGroup(adapter, false);
		
		if(group != null)
		{
			result = group.get(broadcastReceiver);
		}
		
		return result;
	}
	
	/**
	 * Регистрация броадкаста
	 */
	public void registerIfExist(BroadcastGroupAdapter adapter, BroadcastReceiver broadcastReceiver)
	{
		ManagedBroadcast broadcast = getReceiver(adapter, broadcastReceiver);
		
		// Does nothing for receivers not first added through getOrCreateBroadcast.
		if (broadcast != null)
		{
			broadcast.register();
		}
	}
	
	/**
	 * Разрегистрация броадкаста
	 */
	public void unregisterIfExist(BroadcastGroupAdapter adapter, BroadcastReceiver broadcastReceiver)
	{
		ManagedBroadcast broadcast = getReceiver(adapter, broadcastReceiver);
		
		if (broadcast != null)
		{
			broadcast.unregister();
		}
	}
	
	/**
	 * Удаление группы по ее адаптеру
	 */
	public void removeGroup(BroadcastGroupAdapter adapter)
	{
		int hashCode = adapter.hashCode();
		
		synchronized(groups)
		{
			BroadcastGroup group = groups.get(hashCode);
			
			if(group != null)
			{
				// Receivers are unregistered before the group is dropped, so none stays registered
				// without a wrapper that could unregister it.
				group.unregisterAllAndClear();
				groups.remove(hashCode);
			}
		}
	}
	
	/**
	 * @return Возвращает или создает ресивер и добавляет его в группу
	 */
	public ManagedBroadcast getOrCreateBroadcast(BroadcastGroupAdapter adapter, BroadcastReceiver broadcastReceiver, String intentFilterAction)
	{
		IntentFilter intentFilter = new IntentFilter( intentFilterAction );  
		// The single-action overload defaults to TYPE_PAUSE_RESUME.
		return getOrCreateBroadcast(adapter, broadcastReceiver, intentFilter, TYPE_PAUSE_RESUME);
	}
	
	/**
	 * @see #getOrCreateBroadcast(BroadcastGroupAdapter, android.content.BroadcastReceiver, android.content.IntentFilter, int)
	 */
	public ManagedBroadcast getOrCreateBroadcast(BroadcastGroupAdapter adapter, BroadcastReceiver broadcastReceiver, String intentFilterAction, int type)
	{
		IntentFilter intentFilter = new IntentFilter( intentFilterAction );  
		return getOrCreateBroadcast(adapter, broadcastReceiver, intentFilter, type);
	}
	
	/**
	 * @return Получает или создает ресивер и добавляет его в группу
	 */
	public ManagedBroadcast getOrCreateBroadcast(BroadcastGroupAdapter adapter, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int typ)
	{
		BroadcastGroup group = getGroup(adapter, true);
		// If the receiver is already in the group, its existing wrapper is returned, and the
		// filter and type given here are ignored.
		return group.getOrCreateBroadcast(broadcastReceiver, intentFilter, typ);
	}
	
	/**
	 * Остановка всех приемников данной группы у которых тип совпадает с переданным
	 */
	public void stopReceivers(BroadcastGroupAdapter adapter, int typ)
	{
		BroadcastGroup group = getGroup(adapter, false);
		
		if(group != null)
		{
			group.stopReceivers(typ);
		}
	}
	
	/**
	 * Запуск всех приемников данной группы у которых тип совпадает с переданным
	 */
	public void startReceivers(BroadcastGroupAdapter adapter, int typ)
	{
		BroadcastGroup group = getGroup(adapter, false);
		
		if(group != null)
		{
			group.startReceivers(typ);
		}
	}
	

	/**
	 * Группа слушателей для контекста
	 */
	public static class BroadcastGroup
	{
		private BroadcastGroupAdapter adapter;
		
		/**
		 * Keyed by receiver.hashCode(), so passing the same receiver object again returns the same
		 * wrapper.
		 */
		private HashMap<Integer, ManagedBroadcast> broadcasts;
		
		/**
		 * Unregistered and Clear all elements
		 */
		public void unregisterAllAndClear()
		{
			synchronized(broadcasts)
			{
				Collection<ManagedBroadcast> values = broadcasts.values();
				
				for (ManagedBroadcast managedBroadcast : values)
				{
					if(managedBroadcast != null)
					{
						managedBroadcast.unregister();
					}
				}
				
				broadcasts.clear();
			}
		}
		
		/**
		 * Получение броадкаста из списка
		 */
		public ManagedBroadcast get(BroadcastReceiver broadcastReceiver)
				{
			int code = broadcastReceiver.hashCode();
			ManagedBroadcast result = null;
			
			synchronized(broadcasts)
			{
				result = broadcasts.get(code);
			}
			
			return result;
		}
		
		/**
		 * Создание или получение броадкаста из списка
		 */
		public ManagedBroadcast getOrCreateBroadcast(BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int type)
		{
			int code = broadcastReceiver.hashCode();
			ManagedBroadcast result = null;
			
			synchronized(broadcasts)
			{
				result = broadcasts.get(code);
				
				if(result ==  null)
				{
					result = new ManagedBroadcast();
					// The context is taken from the adapter once, at creation. All later register
					// and unregister calls use it.
					result.setContext( adapter.getContext() );
					result.setIntentFilter( intentFilter );
					result.setReceiver( broadcastReceiver );
					result.setType( type );
					
					broadcasts.put(code, result);
				}
			}
			
			return result;
		}
		
		public BroadcastGroup( String name, BroadcastGroupAdapter adapter )
		{
			super();
			this.adapter = adapter;
			broadcasts = new HashMap<Integer, ManagedBroadcast>();
		}

		public BroadcastGroupAdapter getAdapter()
			{
			return adapter;
		}
		

		/**
		 * Остановка всех приемников данной группы у которых тип совпадает с переданным
		 */
		public void stopReceivers(int type)
		{
			String onPause = "StopOnPause";
			
			synchronized(broadcasts)
			{
				Collection<ManagedBroadcast> list = broadcasts.values();
				
				for (ManagedBroadcast nb : list)
				{
					if( nb == null )
						continue;
					
					if (nb.getType() == type)
					{
						// The context check only logs. The receiver is unregistered either way.
						if(DEBUG_CHECK_CONTEXT && nb.getContext().equals( adapter.getContext() ) == false)
						{
							LogFactory.get().e(BroadcastManager.class, onPause + ": Context not equals. Receiver context: " + nb.getContext() + ", current : " + adapter.getName() + 
									". Receiver :" + nb);
						}
						
						// Stopping a receiver that is not registered only logs and returns false,
						// so stopping twice does not reach unregisterReceiver.
						nb.unregister();
					}
				}
			}
		}
		
		/**
		 * Запуск всех приемников данной группы у которых тип совпадает с переданным
		 */
		public void startReceivers(int type)
		{
			String startOnResume = "startOnResume";
			
			synchronized(broadcasts)
			{
				Collection<ManagedBroadcast> list = broadcasts.values();
				
				for (ManagedBroadcast nb : list)
				{
					if( nb == null )
						continue;
					
					if (nb.getType() == type)
					{
						if(DEBUG_CHECK_CONTEXT && nb.getContext().equals( adapter.getContext()) == false )
						{
							LogFactory.get().e(BroadcastManager.class, startOnResume + ": Context not equals. Receiver context: " + nb.getContext() + ", current : " + adapter.getName() + 
									". Receiver :" + nb);
						}
						
						nb.register();
					}
				}
			}	
		}
	}
	
	/**
	 * Обертка над броадкастом, хранит тип. Класс становится универсальным и не требует от 
	 * разных приложений создания специфических менеджеров
	 */
	public static class ManagedBroadcast 
	{
    	/**
    	 * Тип broadcast ресивера. См. BroadcastManager.TYPE_XXX.
    	 */	
    	private int type;
        private BroadcastReceiver receiver;
        private IntentFilter intentFilter;
        private Context context;
        private boolean isRegister = false;
        
        public ManagedBroadcast()
        {
			super();
		}
        
		public int getType()
			{
			return type;
		}
		public void setType(int type)
			{
			this.type = type;
		}
		public IntentFilter getIntentFilter()
			{
			return intentFilter;
		}
		public void setIntentFilter(IntentFilter intentFilter)
			{
			this.intentFilter = intentFilter;
		}
		public BroadcastReceiver getReceiver()
			{
			return receiver;
		}
		public void setReceiver(BroadcastReceiver receiver)
			{
			this.receiver = receiver;
		}
		public Context getContext()
			{
			return context;
		}
		public void setContext(Context context)
			{
			this.context = context;
		}
		
		/**
		 * The flag is set only after registerReceiver succeeds. A second register logs and returns
		 * false instead of registering twice. If registration throws, the flag stays false so a
		 * later call can retry.
		 */
		public boolean register()
        {
        	boolean result = false;
        	
        	if (isRegister == false)
        	{
        		try
        		{
        			context.registerReceiver(receiver, intentFilter, AudioUiController.PERMISSION_OWN_BROADCASTS, null);
        			result = true;
        			isRegister = true;
        		}
        		catch(Exception ex)
        		{
        			LogFactory.get().e(ManagedBroadcast.class, "Fail to register " + "receiver " + this, ex);	
        		}
        	}
        	else
        	{
        		LogFactory.get().e(BroadcastManager.class, "Fail to register " + "receiver : " + this + ", already registred!");
        	}
        	
        	return result;
        }
        /**
         * unregisterReceiver is called only while the flag is set, which avoids the "Receiver not
         * registered" exception described above. If it throws, the flag stays true.
         */
        public boolean unregister()
        {
        	boolean result = false;
        	
        	if (isRegister == true)
        	{
        		try
        		{
                	 context.unregisterReceiver(receiver);
                	 isRegister = false;
                	 result = true;
            	}
            	catch(Exception ex)
            	{
            		LogFactory.get().e(ManagedBroadcast.class, "Fail to register unr" + "eceiver" + this, ex);	
            	}
        	}
        	else
        	{
        		LogFactory.get().e(BroadcastManager.class, "Fail to unregister " + "receiver : " + this + ", is NOT registred!");
        	}
        
        	return result;
        }
    }
	
	public static interface BroadcastGroupAdapter
	{
		Context getContext();
		/**
		 * Имя контекста
		 */
		String getName();
	}
	
	public static class ActivityBroadcasGrouptAdapter implements BroadcastGroupAdapter 
	{
		private Activity activity;
		
		public ActivityBroadcasGrouptAdapter(Activity activity)
		{
			super();
			this.activity = activity;
		}

		@Override
		public Context getContext()
		{
			return activity;
		}

		@Override
		public String getName()
		{
			// The name is used only to label the group and in log messages.
			return activity.getClass().getSimpleName();
		}
	}
}
