/*
 * Struts plug-in: init runs S247Util.initialise and rethrows any failure wrapped in a
 * ServletException; neither argument is used, so the tests call init with nulls.
 */
package com.calvodex.s247.actions;

import com.calvodex.s247.util.S247Util;

import javax.servlet.ServletException;

import org.apache.struts.action.ActionServlet;
import org.apache.struts.action.PlugIn;
import org.apache.struts.config.ModuleConfig;

/* Reads the Site24x7 settings once, as the web app starts */
public class S247PlugIn implements PlugIn {

    public void init(ActionServlet servlet, ModuleConfig config) throws ServletException {
        try {
            new S247Util().initialise();
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    public void destroy() {
    }
}
