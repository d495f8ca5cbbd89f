/*
 * Keeps each profiler view's local preference store in step with the plugin-wide master store.
 * loadPreferences copies the subclass's declared keys and five shared profiler keys from the
 * master, then registers the view for master changes. savePreferences copies the same keys back.
 * propertyChange mirrors each master change locally, and dispose unregisters the listener.
 * Subclasses describe their keys through getPreferenceKeyInfo, where each KeyInfo gives a name, an
 * optional fallback key and a value type. The class also holds the toolbar map that
 * ViewActionDelegate fills.
 */
package com.adobe.flash.profiler.ui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.part.ViewPart;

abstract class ViewPartBase extends ViewPart implements Preferences.IPropertyChangeListener
{
	protected KeyInfo[] keys;
	/**
	 * Toolbar actions keyed by action id, filled through addToToolbar.
	 */
	protected final Map<String, IAction> toolbar = new HashMap<String, IAction>();
	protected final Preferences preferences = new Preferences();

	public void setFocus()
	{
	}
	
	@Override
	public void dispose()
	{
		Preferences master = ProfilerPlugin.getDefault().preferences;
		// Removes the listener added in loadPreferences, so a disposed view stops receiving master
		// changes.
		master.removePropertyChangeListener(this);
		super.dispose();
	}
	
	protected void loadPreferences()
	{
		Preferences master = ProfilerPlugin.getDefault().preferences;
		transferPreferences(master, preferences);
		// The listener is added only after the initial copy, so master changes from then on reach
		// propertyChange.
		master.addPropertyChangeListener(this);
	}
	
	protected void savePreferences()
	{
		transferPreferences(preferences, ProfilerPlugin.getDefault().preferences);
	}

	protected abstract KeyInfo[] getPreferenceKeyInfo();	
	
	private void transferPreferences(Preferences from, Preferences to)
	{
		// A null key list skips the per-view keys, but the shared keys below are still copied.
		KeyInfo[] keys = getPreferenceKeyInfo();
		if (keys != null)
		{
			transferPreferencesForKeys(from, to, keys);
		}
		
		// Each shared key is copied only if the source has it, so an absent key leaves the
		// target's value untouched. Includes and Excludes are read as strings, Builtins and
		// InstancePaths as booleans, and MaxGCPaths as an int.
		if (from.contains("com.adobe.flash.profiler.Includes"))
		{
			to.setValue("com.adobe.flash.profiler.Includes", from.getString("com.adobe.flash.profiler.Includes"));
		}
		if (from.contains("com.adobe.flash.profiler.Excludes"))
		{
			to.setValue("com.adobe.flash.profiler.Excludes", from.getString("com.adobe.flash.profiler.Excludes"));
		}

		if (from.contains("com.adobe.flash.profiler.Builtins"))
		{
			to.setValue("com.adobe.flash.profiler.Builtins", from.getBoolean("com.adobe.flash.profiler.Builtins"));
		}
		
		if (from.contains("com.adobe.flash.profiler.MaxGCPaths"))
		{
			to.setValue("com.adobe.flash.profiler.MaxGCPaths", from.getInt("com.adobe.flash.profiler.MaxGCPaths"));
		}

		if (from.contains("com.adobe.flash.profiler.InstancePaths"))
		{
			to.setValue("com.adobe.flash.profiler.InstancePaths", from.getBoolean("com.adobe.flash.profiler.InstancePaths"));
		}

	}
	
	private void transferPreferencesForKeys(Preferences from, Preferences to, KeyInfo[] keys)
	{
		assert keys != null;
		String key;
		String substitute;
		Class<?> type;
		
		int length = keys.length;
		for (int i = 0; i < length; i++)
		{
			key = keys[i].name;
			substitute = keys[i].substitute;
			type = keys[i].type;
			
			if (type == Double.class)
			{
				if (from.contains(key))
				{
					to.setValue(key, from.getDouble(key));
				}
				else if ((substitute != null) && (from.contains(substitute)))
				{
					to.setValue(key, from.getDouble(substitute));
				}
			}
			else if (type == Float.class)
			{
				if (from.contains(key))
				{
					to.setValue(key, from.getFloat(key));
				}
				else if ((substitute != null) && (from.contains(substitute)))
				{
					to.setValue(key, from.getFloat(substitute));
				}
			}
			else if (type == Integer.class)
			{
				if (from.contains(key))
				{
					to.setValue(key, from.getInt(key));
				}
				else if ((substitute != null) && (from.contains(substitute)))
				{
					to.setValue(key, from.getInt(substitute));
				}
			}
			else if (type == Long.class)
			{
				if (from.contains(key))
				{
					to.setValue(key, from.getLong(key));
				}
				else if ((substitute != null) && (from.contains(substitute)))
				{
					to.setValue(key, from.getLong(substitute));
				}
			}
			else if (type == String.class)
			{
				if (from.contains(key))
				{
					to.setValue(key, from.getString(key));
				}
				else if ((substitute != null) && (from.contains(substitute)))
				{
					to.setValue(key, from.getString(substitute));
				}
			}
			else if (type == Boolean.class)
			{
				if (from.contains(key))
				{
					to.setValue(key, from.getBoolean(key));
				}
				else if ((substitute != null) && (from.contains(substitute)))
				{
					to.setValue(key, from.getBoolean(substitute));
				}
			}
		}			
	}
	
	void addToToolbar(IAction action)
	{
		toolbar.put(action.getId(), action);
	}	

	/**
	 * Describes one view preference: its key, an optional fallback key read when the key is
	 * absent, and the boxed class that selects the typed getter and setter.
	 */
	static class KeyInfo
	{
		public final String name;
		public final String substitute;
		public final Class<?> type;
		
		KeyInfo(String name, String substitute, Class<?> type)
		{
			this.name = name;
			this.substitute = substitute;
			this.type = type;
		}		
	}

	private static String stringValue(Object value)
	{
		// Keeps null as null instead of turning it into the text "null".
		return value == null ? null : value.toString();
	}

	public void propertyChange(Preferences.PropertyChangeEvent event)
	{
		KeyInfo[] keyInfo = getPreferenceKeyInfo();
		String propName = event.getProperty();
		// The shared filter keys are stored locally as strings whatever the type of the event
		// values.
		if (propName.equals("com.adobe.flash.profiler.Includes") || propName.equals("com.adobe.flash.profiler.Excludes"))
		{
			preferences.setValue(propName, (String)event.getNewValue());
		}
		if (propName.equals("com.adobe.flash.profiler.Builtins"))
		{
			// A Boolean or Integer value is stored as its toString, so a MaxGCPaths change to 10
			// is stored as "10".
			preferences.setValue(propName, stringValue(event.getNewValue()));
		} 	
	
		if (propName.equals("com.adobe.flash.profiler.MaxGCPaths"))
		{
			preferences.setValue(propName, stringValue(event.getNewValue()));
		}		
		if (propName.equals("com.adobe.flash.profiler.InstancePaths"))
		{
			preferences.setValue(propName, stringValue(event.getNewValue()));
		}		
		if (keyInfo != null)
		{
			int len = keyInfo.length;
			for (int i = 0; i < len; i++)
			{
				// A change to either the name or the substitute updates the local value under the
				// name, so a master change to "B" becomes the local "A".
				if (propName.equals(keyInfo[i].name) || propName.equals(keyInfo[i].substitute))
				{
					Object oldValue = event.getOldValue();
					Object newValue = event.getNewValue();
					// True when exactly one of the two values is null, or when both are non-null
					// and not equal. Two nulls or equal values write nothing.
					boolean isDifferent = ((oldValue == null) && (newValue != null)) ||
										   ((oldValue != null) && (newValue == null)) ||
										   ((oldValue != null) && (newValue != null) && (!oldValue.equals(newValue)));

					if (isDifferent)
					{
						// newValue is cast to the declared type, which picks the matching setValue
						// overload.
						if (keyInfo[i].type == String.class)
						{
							preferences.setValue(keyInfo[i].name, (String)newValue);
						}
						else if (keyInfo[i].type == Double.class)
						{
							preferences.setValue(keyInfo[i].name, (Double)newValue);
						}
						else if (keyInfo[i].type == Float.class)
						{
							preferences.setValue(keyInfo[i].name, (Float)newValue);
						}
						else if (keyInfo[i].type == Integer.class)
						{
							preferences.setValue(keyInfo[i].name, (Integer)newValue);
						}
						else if (keyInfo[i].type == Long.class)
						{
							preferences.setValue(keyInfo[i].name, (Long)newValue);
						}
						else if (keyInfo[i].type == Boolean.class)
						{
							preferences.setValue(keyInfo[i].name, (Boolean)newValue);
						}
					}
				}
			}
		}
	}	
}
