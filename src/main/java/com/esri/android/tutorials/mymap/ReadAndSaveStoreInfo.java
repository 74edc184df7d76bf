/*
 * Saves stored UIDs as comma-separated text in the private app file StoreContext.txt and reloads
 * them. The constructor sets a static Context that every static method uses, so an instance must
 * be created before any static call. addLocalStoreInfo reads the file, splits it on commas, and
 * gives each UID not yet in StoreFragment.ids to a new ParseIDToListItem, which fills the
 * StoreFragment lists asynchronously.
 */
package com.esri.android.tutorials.mymap;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class ReadAndSaveStoreInfo {
    /**
     * Static, so the most recently constructed instance's context is the one every method uses.
     */
    private static Context context;

    public ReadAndSaveStoreInfo(Context context) {
        this.context = context;
    }

    // 从配置文件中（读取的）不断加入点，添加点 本地
    public static void addLocalStoreInfo(){
        String LocalStoreInfo = readLocalStoreInfo();
        try {
            // An empty or missing file yields "", and nothing is loaded.
            if (!LocalStoreInfo.isEmpty()) {
                String[] localInfos = LocalStoreInfo.split(",");
                if(localInfos.length!=0){
                    for(int i=0;i<localInfos.length;i++){
                        String UID= localInfos[i];
                        if (!StoreFragment.ids.contains(UID)) {
                            // Each UID gets its own parser, and each parser creates a Handler, so
                            // this must run on a thread with a Looper.
                            ParseIDToListItem p=new ParseIDToListItem();
                            p.Excute(UID);
                        }
                }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //读取本地id信息 (到字符串)
    private static String readLocalStoreInfo() {
        FileInputStream inputStream;
        BufferedReader bufferedReader = null;
        StringBuilder content = new StringBuilder();
        try {
            // A missing file throws FileNotFoundException, an IOException, and "" is returned.
            inputStream = context.openFileInput("StoreContext.txt");
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                // Line breaks are dropped. "a,b" then "c" reads as "a,bc".
                content.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return content.toString();
    }

    //把id信息存入到文本里
    public static void saveStroeInfoToLocal(String fileContext){
        BufferedWriter bufferedWriter = null;
        try {
            // MODE_PRIVATE replaces the whole file with fileContext.
            FileOutputStream outputStream = context.openFileOutput("StoreContext.txt",
                    Context.MODE_PRIVATE);
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(
                    outputStream));
            bufferedWriter.write(fileContext);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //arraylist 去掉重复
    public static ArrayList RemoveListSameItem(ArrayList list){
        // Compares entries with ==, so only entries that are the same object count as duplicates.
        // Later copies are removed, and j-- rechecks the index that shifted down. For example,
        // [a,b,a] becomes [a,b]. The same list is changed in place and returned.
        for ( int i = 0 ; i < list.size() - 1 ; i ++ ) {
            for ( int j = i + 1 ; j < list.size() ; j ++ ) {
                if (list.get(i) == list.get(j)) {
                    list.remove(j);
                    j--;
                }
            }
        }
        return list;
    }
}
