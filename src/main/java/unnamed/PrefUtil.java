package unnamed;

import android.content.SharedPreferences;

/** SharedPreferences by key; each write is saved at once. */
public class PrefUtil
{
	private final SharedPreferences prefs;

	public PrefUtil(SharedPreferences prefs)
	{
		this.prefs = prefs;
	}

	/** Null when the key is not set. */
	public String getString(String key)
	{
		return prefs.getString(key, null);
	}

	public boolean getBoolean(String key, boolean defaultValue)
	{
		return prefs.getBoolean(key, defaultValue);
	}

	public boolean contains(String key)
	{
		return prefs.contains(key);
	}

	public void setString(String key, String value)
	{
		prefs.edit().putString(key, value).apply();
	}

	public void setBoolean(String key, boolean value)
	{
		prefs.edit().putBoolean(key, value).apply();
	}

	public void delete(String key)
	{
		prefs.edit().remove(key).apply();
	}
}
