/*
 * Static string helpers for cutting text around keywords, joining lists, and pulling query or
 * fragment parts out of URL strings by plain text search rather than URI parsing. Most helpers
 * return null when the source is null or the keyword is missing, and the URL strippers return the
 * input unchanged in that case.
 */
package jp.pelleria.support;

import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Str {
    private Str(){}
    /**
     * Each argument is appended with its string form; a null argument becomes "null".
     */
    public static final String connect(Object... args){
        StringBuilder sb = new StringBuilder();
        for(Object obj:args){
            sb.append(obj);
        }
        return sb.toString();
    }
    /**
     * Cuts at the first occurrence of keyword, so getBefore("a?b?c", "?") gives "a".
     */
    public static String getBefore(String src,String keyword){
        if(src == null)return null;
        int i = src.indexOf(keyword);
        if(i < 0) return null;
        return src.substring(0,i);
    }
    public static String getAfter(String src,String keyword){
        if(src == null)return null;
        int i = src.indexOf(keyword);
        if(i < 0) return null;
        return src.substring(i+keyword.length());
    }
    /**
     * Cuts at the last occurrence, e.g. getLast("a/b/c", "/") gives "c".
     */
    public static String getLast(String src,String keyword){
        if(src == null)return null;
        int i = src.lastIndexOf(keyword);
        if(i < 0) return null;
        return src.substring(i+keyword.length());
    }
    public static String getCustomSchemeArgument(String schema,String uriStr){
        String keyword = schema+"{";
        if(!uriStr.contains(keyword))return null;
        return uriStr.substring(uriStr.indexOf(keyword)+keyword.length(), uriStr.lastIndexOf('}'));

    }

    /**
     * Puts the separator before every element and then drops the leading one, so ["a","b"] with
     * "," gives "a,b", and an empty list gives "".
     */
    public static String implode(List<String> list, String separator) {
        if(list.size() == 0)return "";
        StringBuilder result = new StringBuilder();
        for (String elem : list) {
            result.append(separator).append(elem);
        }
        return result.substring(separator.length());
    }

    /**
     * name is used inside a regex, and matches() must cover a whole parameter. So for
     * "x?ab=3&b=2", asking for "b" returns "2", not "3". Empty values such as "b=" never match.
     */
    public static String getQuery(String uriStr,String name){
        int queryIndex = uriStr.indexOf("?");
        if(queryIndex == -1){
            return null;//no query
        }

        if(uriStr.contains(name)){
            String query = uriStr.substring(queryIndex+1);
            Pattern p = Pattern.compile(name + "=(.+)");
            for(String param :  Arrays.asList(query.split("&"))){
                Matcher m = p.matcher(param);
                if(m.matches()){
                    return m.group(1);
                }
            }
        }
        return null;
    }

    /**
     * Returns -1 when the parameter is absent; a non-integer value raises ParseException with
     * offset 0.
     */
    public static int getQueryInt(String uriStr,String name) throws ParseException{
        String query = getQuery(uriStr,name);
        if(query == null)return -1;
        try{
            return Integer.parseInt(query);
        }catch (NumberFormatException e){
            throw new ParseException(e.getLocalizedMessage(),0);
        }

    }

    /**
     * Drops everything from the first '#' onward.
     */
    public static String getNoHashUrlStr(String uriSpec) {
        String noHashUrl = getBefore(uriSpec,"#");
        if(noHashUrl != null) return noHashUrl;
        return uriSpec;
    }

    public static String getNoQueryUrlStr(String uriSpec) {
        String noQueryUrl = getBefore(uriSpec,"?");
        if(noQueryUrl != null) return noQueryUrl;
        return uriSpec;
    }

    /**
     * The fragment is removed first, so a '?' inside it is ignored: "p#f?x" gives "p".
     */
    public static String getNoQueryAndNoHashUrlStr(String uriSpec) {
        return getNoQueryUrlStr(getNoHashUrlStr(uriSpec));
    }
}
