/* Stand-in for the help-desk program's GlobalConfigUtil, which keeps its settings in its
 * database: here a setting is the Java system property of the same name. */
package com.adventnet.servicedesk.utils;

public class GlobalConfigUtil
{
    private static GlobalConfigUtil instance = new GlobalConfigUtil();

    public static GlobalConfigUtil getInstance()
    {
        return instance;
    }

    public String getGlobalConfigValue(String param, String category)
    {
        return System.getProperty(param);
    }
}
