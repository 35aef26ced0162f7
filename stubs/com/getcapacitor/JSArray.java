// Stand-in for Capacitor's com.getcapacitor.JSArray: a JSON array handed back to JavaScript.
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {
}
