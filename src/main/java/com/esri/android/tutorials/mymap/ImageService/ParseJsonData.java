/*
 * Extracts image URLs, titles and IDs from a JSON response whose "Data" field holds a JSON array
 * written as text. parseJSONWithJSONObject reads that text and hands it to parseJSONWithData for
 * the per-element work. parseToData performs only the first step. Errors are printed and
 * swallowed, so callers get an empty or partial result instead of an exception.
 */
package com.esri.android.tutorials.mymap.ImageService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 解析Json数据
 */
public class ParseJsonData {

    /**
     * 对json格式的数据解析,获取数据所在的大Data模块并解析
     */
    public static ArrayList<String> parseJSONWithJSONObject(String jsonData){
        ArrayList<String> UrlAddress = new ArrayList<String>();
        String Data = "";
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonData); //解析json对象字符串，并将相应的字符串存入JSON对象中
            //根据标签获取字符串值
            Data = jsonObject.getString("Data");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when the outer parse failed. Data then keeps its initial value, the array
        // parse fails in turn, and an empty list comes back.
        UrlAddress = parseJSONWithData(Data);
        return UrlAddress;
    }

    /**
     * 对json数据中的Data部分解析并返回照片地址，标题，Id
     */
    public static ArrayList<String> parseJSONWithData(String Data) {
        JSONArray jsonArray;
        // The result is flattened: each element adds URL, title and ID in that order, so element k
        // sits at indexes 3k, 3k+1 and 3k+2.
        ArrayList<String> UrlAddress = new ArrayList<>();
        try {
            jsonArray = new JSONArray(Data);
            for (int i = 0; i < jsonArray.length(); i++) { //遍历jsonArray
                JSONObject jsonObject = jsonArray.getJSONObject(i); //获取数组中的json对象
                //根据标签获取字符串值
                String MyId = jsonObject.getString("ID");
                String MyTitle = jsonObject.getString("Title");
                String MyContent = jsonObject.getString("Content");
                //从Content中取出照片地址截取出来
                String myUrl = MyContent.substring(MyContent.indexOf("_src=")+6,MyContent.lastIndexOf(".jpg")+4);
                // All reads and the substring run before any add, so a failing element adds
                // nothing and the length stays a multiple of three. Elements after a failure are
                // dropped.
                UrlAddress.add(myUrl);
				UrlAddress.add(MyTitle);
                UrlAddress.add(MyId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return UrlAddress;
    }

    public static String parseToData(String jsonData) {
        JSONObject jsonObject;
        String Data = "";
        try {
            jsonObject = new JSONObject(jsonData); //解析json对象字符串，并将相应的字符串存入JSON对象中
            //根据标签获取字符串值
            Data = jsonObject.getString("Data");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns the raw Data text, or the initial value when parsing or the lookup fails.
        return Data;
    }
}
