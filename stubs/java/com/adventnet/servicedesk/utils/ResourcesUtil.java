/* Stand-in for the help-desk program's ResourcesUtil: the JVM's working folder stands for
 * the host's bin folder. */
package com.adventnet.servicedesk.utils;

public class ResourcesUtil
{
    public static String getUserDir()
    {
        return System.getProperty("user.dir");
    }
}
