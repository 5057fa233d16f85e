/*
 * Turns request objects into query parameters by reflection. Each subclass extends allProperties
 * with the names it sends and optionals with the names that may be dropped. toDictionary resolves
 * each name to a value, either from a getJSONObjectFor method declared on the runtime class or
 * from a field found up the class chain. toQueryString then sorts, encodes and joins the result.
 * Every subclass here builds on the four paging and sorting names.
 */
package com.brivaza.bfsdk.clientapi.request;

import android.net.Uri;

import com.brivaza.bfsdk.adapters.StringUtils;
import com.brivaza.bfsdk.models.general.BFSortableModel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseRequest extends BFSortableModel {

    protected int page;
    protected int perPage;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPerPage() {
        return perPage;
    }

    public void setPerPage(int perPage) {
        this.perPage = perPage;
    }

    public ArrayList<String> allProperties() {
        // Each call builds a fresh list, so subclasses can append to the result of
        // super.allProperties() without changing what later calls return.
        return new ArrayList<String>() {{
            add("page");
            add("perPage");
            add("sortBy");
            add("sortDir");
        }};
    }

    /**
     * Names whose value toDictionary drops when it prints as 0 or as an empty string. By default
     * these are the paging and sorting names, so a page left at 0 is not sent.
     */
    public ArrayList<String> optionals() {
        return new ArrayList<String>() {{
            add("page");
            add("perPage");
            add("sortBy");
            add("sortDir");
        }};
    }

    public Map<String, Object> toDictionary() {
        Map<String, Object> dict = new HashMap<String, Object>();

        ArrayList<String> props = this.allProperties();
        for (String propName : props) {
            // first check to see if the instance of this class has any getters
            // those will take presedence.

            Class<?> thisClass = getClass();
            Method method = null;
            try {
                // getDeclaredMethod looks only at the runtime class, not its ancestors. For
                // propName siteId it looks for getJSONObjectForSiteId. A method that is found wins
                // over any field of the same name.
                method = thisClass.getDeclaredMethod("getJSONObjectFor" + StringUtils.capitalize(propName));
            } catch (NoSuchMethodException ignored) {
            }
            Object prop = null;
            Field f = null;
            if (method != null) {
                try {
                    // If the call throws, prop stays null and the name is skipped.
                    prop = method.invoke(this);
                } catch (IllegalAccessException | InvocationTargetException ignored) {
                }
            } else {
                // Walks from the runtime class up through its superclasses, so inherited fields
                // such as page are found.
                while (f == null && thisClass != null) {
                    try {
                        f = thisClass.getDeclaredField(propName);
                    } catch (NoSuchFieldException e) {
                        // No luck?  Reach higher into the stratomosphere of superclasses
                        thisClass = thisClass.getSuperclass();
                    }
                }
                // thisClass only becomes null when no class in the chain declares the field. In
                // that case the name is skipped before f is used.
                if (thisClass == null) {
                    continue;
                }

                f.setAccessible(true);

                try {
                    if (f.get(this) != null) {
                        prop = f.get(this);
                    }
                } catch (IllegalAccessException ignored) {
                }
            }

            if (prop != null) {
                // Only primitive boolean fields are mapped, true to 1 and false to 0. Boolean
                // wrappers keep their value and print as true or false. Values from
                // getJSONObjectFor methods leave f null and skip this step.
                if (f != null && f.getType().equals(boolean.class)) {
                    if (prop.equals(true)) {
                        prop = "1";
                    }
                    if (prop.equals(false)) {
                        prop = "0";
                    }
                }
                // Zero and empty values are left out only for optional names. A false primitive
                // boolean, now 0, is therefore dropped when optional.
                if (prop != null && prop.toString().equals("0") || prop.toString().equals("") ) {
                    if (this.optionals().contains(propName)) {
                        continue;
                    }
                }
                // Keys are snake-cased, so perPage is stored as per_page.
                dict.put( toSnakeCase(propName), prop);
            }
        }

        return dict;
    }

    public String toQueryString() {
        Map<String, Object> items = this.toDictionary();

        List<String> keys = new ArrayList<String>(items.keySet());
        // Sorting fixes the parameter order: page 2 and perPage 10 come out as page=2&per_page=10.
        Collections.sort(keys);

        ArrayList<String> out = new ArrayList<String>();

        for (int i = 0; i < keys.size(); i++) {
            String k = keys.get(i);
            String v = items.get(k).toString();
            // Keys and values both go through Uri.encode, so reserved characters such as & and the
            // commas of joined id lists are percent-escaped.
            String s = Uri.encode(k) + "=" + Uri.encode(v);
            out.add(s);
        }

        return StringUtils.join(out, "&");
    }

    /**
     * Prefixes every uppercase character with an underscore and lowercases it, so
     * dateModifiedBefore becomes date_modified_before. A leading capital gives a leading
     * underscore, and consecutive capitals each get their own underscore.
     */
    public String toSnakeCase(String source) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            if (Character.isUpperCase(c)) {
                result.append('_');
                result.append(Character.toLowerCase(c));
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }
}
