/*
 * Stand-in for the cross-platform app framework's view proxy
 * (org.appcelerator.titanium.proxy.TiViewProxy): the JavaScript-side object of one of its views,
 * holding its properties by name.
 */
package org.appcelerator.titanium.proxy;

import java.util.HashMap;
import java.util.Map;

public class TiViewProxy {
  private final Map<String, Object> properties = new HashMap<String, Object>();

  public Object getProperty(String name) {
    return properties.get(name);
  }

  public void setProperty(String name, Object value) {
    properties.put(name, value);
  }
}
