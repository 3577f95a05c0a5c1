/*
 * Downloads zip resources queued per Type and unpacks them into an app-private directory named
 * after the type, with progress kept in SharedPreferences. Each type's queue is a comma-joined
 * string under "<type>Queue", and the last finished item is kept under "<type>Downloaded".
 * startDownload begins with the first type. nextDownload peeks at the head of the queue, and
 * download fetches, unpacks and dequeues that item before calling nextDownload again. Items
 * therefore run one after another, moving to the next type when a queue is empty and calling
 * onComplete at the end. The flags and the checked version are only stored and read here for
 * callers.
 */
package jp.pelleria.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import jp.pelleria.file.FileManager;
import jp.pelleria.listeners.OnCompleteListener;

import org.json.JSONObject;
import org.zeroturnaround.zip.ZipUtil;

public class ResourceManager{

    /**
     * value is the numeric id written as the key in getVersionMap's JSON. get() searches by this
     * value, not by ordinal, so sounds is found with get(1) even though its ordinal is 0.
     */
    public static enum Type {
        sounds(1);

        int value;
        private Type(int value) {
            this.value = value;
        }

        public static Type first(){
            return Type.values()[0];
        }

        public static Type get(int index){
            for(Type type: Type.values()){
                if(index == type.value){
                    return type;
                }
            }
            return null;
        }

        /**
         * Returns null after the last constant, which ends the type loops in nextDownload and
         * getVersionMap.
         */
        public Type next(){
            int index = ordinal()+1;
            if(index == Type.values().length){
                return null;
            }
            return Type.values()[index];
        }
    };

    private static String getLastDownloadedResourceKey(Type type){
        return type.name()+"Downloaded";
    }


    public static String getLastDownloadedResource(SharedPreferences sp, Type type){
        return sp.getString(getLastDownloadedResourceKey(type),"");
    }

    private static void saveLastDownloadedResource(SharedPreferences pref, Type type,String value){
        pref.edit().putString(getLastDownloadedResourceKey(type),value).apply();
    }

    private static String getNextDownloadQueueKey(Type type){
        return type.name()+"Queue";
    }


    //キューからは取り出さない
    private static String getNextDownloadPath(SharedPreferences sp, Type type){
        // Splitting "" yields [""], so the length is never 0. An empty queue returns "", which
        // nextDownload treats as finished.
        String[] queue = sp.getString(getNextDownloadQueueKey(type),"").split(",");
        if(queue.length == 0){
            return null;
        }
        return queue[0];
    }

    private static String  dequeueNextDownloadPath(SharedPreferences sp,Type type){

        String key = getNextDownloadQueueKey(type);
        String queue = sp.getString(key, "");
        // For "a,b" this returns "a" and saves "b". For an empty queue it returns "" and saves ""
        // back.
        ArrayList<String> result = new ArrayList<>(Arrays.asList(queue.split(",")));
        if(result.size() == 0){
            return null;
        }
        String res = result.remove(0);
        saveNextDownloadQueue(sp,type,result);
        return res;
    }


    public static void saveNextDownloadQueue(SharedPreferences pref, Type type,ArrayList<String> nextDownloadQueue){
        pref.edit().putString(getNextDownloadQueueKey(type),Str.implode(nextDownloadQueue,",")).apply();
    }

    private static String getCheckedVersionKey(){
        return  "Checked";
    }

    public static String getCheckedVersion(SharedPreferences pref){
        // Returns "0" when no version has been saved.
        return pref.getString(getCheckedVersionKey(),"0");
    }


    public static void saveCheckedVersion(SharedPreferences pref,String version){
        pref.edit().putString(getCheckedVersionKey(),version).apply();
    }

    private static String getDownloadingKey(){
        return  "IsDownloading";
    }

    public static boolean isDownloading(SharedPreferences pref){
        return pref.getBoolean(getDownloadingKey(),false);
    }

    public static void saveDownloading(SharedPreferences pref,boolean value){
        pref.edit().putBoolean(getDownloadingKey(),value).apply();
    }


    private static String getQueueDownloadingKey(){
        return  "IsQueueDownloading";
    }

    public static boolean isQueueDownloading(SharedPreferences pref){
        return pref.getBoolean(getQueueDownloadingKey(),false);
    }

    public static void saveQueueDownloading(SharedPreferences pref,boolean value){
        pref.edit().putBoolean(getQueueDownloadingKey(),value).apply();
    }


    /**
     * Builds the URL as prefix + value + suffix, percent-encoding the value only when the encoding
     * setting is "PERCENT". For example, with prefix "p/", suffix ".zip" and value "x/y": PERCENT
     * gives "p/x%2Fy.zip", and any other setting gives "p/x/y.zip".
     */
    private static String getDownloadUrlStr(String value, SharedPreferences sp){
        String downloadUrlStr = sp.getString("prefixResourceSetting","");
        String encode = sp.getString("encodeResourceSetting","NONE");
        if(encode.equals("PERCENT")){
            downloadUrlStr += URLEncoder.encode(value);
        }else{
            downloadUrlStr += value;
        }
        downloadUrlStr += sp.getString("suffixResourceSetting","");
        return downloadUrlStr;
    }

    private static void download(Context context, final SharedPreferences pref, final String value, final Type type, final OnCompleteListener onCompleteListener, final OnFailureListener onFailureListener){

        // Slashes become underscores so a path-like value maps to one flat file in the files
        // directory, e.g. "x/y" becomes "x_y".
        final File file = context.getFileStreamPath(value.replace("/","_"));
        String downloadUrlStr = getDownloadUrlStr(value,pref);

        FileManager fileManager = new FileManager(context);

        // The lambda runs only on success. On failure, onFailureListener is called and the queue
        // is not changed, so a later startDownload retries the same item first.
        fileManager.download(downloadUrlStr, file, snapshot -> {
            File toDir = context.getFileStreamPath(type.name());
            toDir.setReadable(true,false);
            toDir.setExecutable(true,false);
            // Unpacks every zip entry into the type directory through UnpackerEx, with names
            // passed through FileNameMapper.
            ZipUtil.iterate(file, new UnpackerEx(toDir,FileNameMapper.getInstance()));

            file.delete();
            // The item is recorded as downloaded before it is dequeued, so getVersionMap already
            // reflects it.
            saveLastDownloadedResource(pref,type,value);

            // Removes the queue head, which matches value unless the queue was rewritten during
            // the download. A mismatch is only logged.
            String path = dequeueNextDownloadPath(pref,type);
            if(!value.equals(path)){
                Log.d("RManager", "value (" + value + ") is not equals what started download (" + path + ")");
            }

            // Continues the chain from inside the completion callback; no second download starts
            // until this one has finished.
            nextDownload(context, pref, type, onCompleteListener, onFailureListener);
        }, onFailureListener);
    }

    public static void startDownload(Context context, final SharedPreferences sp, final OnCompleteListener onCompleteListener, final OnFailureListener onFailureListener){
        nextDownload(context,sp,Type.first(),onCompleteListener,onFailureListener);
    }

    /**
     * Recurses through the types until one has a non-empty head; when none is left, onComplete
     * fires once.
     */
    private static void nextDownload(final Context context, final SharedPreferences pref, final Type nowType, final OnCompleteListener onCompleteListener, final OnFailureListener onFailureListener){
        String nextValue = getNextDownloadPath(pref,nowType);
        if(nextValue == null || nextValue.isEmpty()){
            Type nextType = nowType.next();
            if(nextType == null){
                onCompleteListener.onComplete();
            }else{
                nextDownload(context,pref,nextType,onCompleteListener,onFailureListener);
            }
        }else{
            download(context, pref, nextValue, nowType, onCompleteListener, onFailureListener);
        }
    }

    /**
     * Produces a JSON object that maps each type's numeric id to its last downloaded value, e.g.
     * {"1":""} when no sounds have been downloaded.
     */
    public static String getVersionMap(SharedPreferences sp) {
        HashMap<String,String> map = new HashMap<>();
        Type type = Type.first();
        do{
            map.put(""+type.value,getLastDownloadedResource(sp,type));
        }while((type = type.next()) != null);

        return new JSONObject(map).toString();
    }
}
