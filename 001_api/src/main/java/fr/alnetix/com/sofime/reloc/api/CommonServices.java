package fr.alnetix.com.sofime.reloc.api;

import fr.alnetix.viewshell.api.config.IConfigStore;

import java.util.Dictionary;
import java.util.Hashtable;

/**
 * Shareable OSGI services operations.
 * <br>
 */
public final class CommonServices
{
    
    private CommonServices()
    {
    }
    
    // -------------------------------------------------------------------------------------------------------------------
    // OSGI Services
    
    /**
     * Creates registration properties for the given service ranking.
     *
     * @param serviceRanking the OSGI {@code service.ranking} value
     * @return a new dictionary containing the given ranking as an integer
     */
    public static Dictionary<String, Object> createServiceRegistrationProperties(final int serviceRanking)
    {
        // Hashtable rejects null keys and values.
        final Dictionary<String, Object> properties = new Hashtable<>(4);
        
        // The value is autoboxed to Integer, the type OSGi expects for service.ranking.
        properties.put("service.ranking", serviceRanking);
        
        return properties;
    } // createServiceRegistrationProperties()
    
    // -------------------------------------------------------------------------------------------------------------------
    // Config
    
    /**
     * Gets the given preference value from the given config store, or sets the given default value.
     *
     * @param propertyName         Preference name.
     * @param defaultPropertyValue Default value for preference in case it is not found in the store.
     * @return Effective property value.
     */
    public static String getAndSetDefault(final IConfigStore configStore, final String propertyName, final String defaultPropertyValue)
    {
        // Any non-null stored value wins, including an empty string.
        String value = configStore.getString(propertyName);
        
        // The default is written back so later reads find it. If both values are null, null is
        // returned and the store is left untouched.
        if ((value == null) && (defaultPropertyValue != null))
        {
            configStore.setString(propertyName, value = defaultPropertyValue);
        }
        
        return value;
    } // getAndSetDefault()
    
    /**
     * Gets the given preference value converted to a string value from the given config store, or
     * sets the given default value.
     *
     * @param propertyName         Preference name.
     * @param defaultPropertyValue Default value for preference in case it is not found in the store.
     * @return Effective property value.
     */
    public static String getAndSetDefault(final IConfigStore configStore, final String propertyName, final int defaultPropertyValue)
    {
        // Stored as a plain decimal string, e.g. 42 becomes "42".
        return getAndSetDefault(configStore, propertyName, Integer.toString(defaultPropertyValue, 10));
    }
    
    /**
     * Gets the given preference value converted to a string value from the given config store, or
     * sets the given default value.
     *
     * @param propertyName         Preference name.
     * @param defaultPropertyValue Default value for preference in case it is not found in the store.
     * @return Effective property value.
     */
    public static String getAndSetDefault(final IConfigStore configStore, final String propertyName, final boolean defaultPropertyValue)
    {
        // Stored as "true" or "false".
        return getAndSetDefault(configStore, propertyName, defaultPropertyValue ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
    }
    
} // class
