/*
 * Expands nodes of the form {"key":..., "value":[...]} into every combination that picks one value
 * per node, and serves one combination as a merged object by index. The constructor walks the
 * nodes recursively and stores each finished combination in list.
 */
package com.dc.angry.google_pay.mock;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.base.arch.action.Action2;
import com.dc.angry.base.arch.func.Func1;

import java.util.ArrayList;
import java.util.List;

public class Mocker {

    private List<List<JSONObject>> list = new ArrayList<>();

    /**
     * Recursive step: for each value of the node at index, it either finishes a combination at the
     * last node or passes a wider function to the next index. For A=[a1,a2] and B=[b1], list ends
     * as [[{A:a1},{B:b1}],[{A:a2},{B:b1}]].
     */
    Action2<Func1<List<JSONObject>, JSONObject>, Integer> nextAction = null;

    public Mocker(JSONArray mockNodes) {
        // mockNodes must hold at least one node, as the first step reads index 0.
        List<JSONObject> javaList = mockNodes.toJavaList(JSONObject.class);

        nextAction = (action, index) -> {
            JSONObject jsonObject = javaList.get(index);
            List<JSONObject> jsonObjects = jsonObject.getJSONArray("value").toJavaList(JSONObject.class);
            for (JSONObject o1 : jsonObjects) {
                if (index >= javaList.size() - 1) {
                    JSONObject object = new JSONObject();
                    object.put(jsonObject.getString("key"), o1);
                    list.add(action.call(object));
                } else {
                    nextAction.call(objects -> {
                        JSONObject object = new JSONObject();
                        object.put(jsonObject.getString("key"), o1);
                        List<JSONObject> jsonObjects1 = action.call(object);
                        jsonObjects1.add(objects);
                        return jsonObjects1;
                    }, index + 1);
                }
            }
        };
        nextAction.call(a -> {
            List<JSONObject> list = new ArrayList<>();
            list.add(a);
            return list;
        }, 0);
        System.out.println(list);
    }

    public JSONObject getSource(int i) {
        JSONObject jsonObject = new JSONObject();
        List<JSONObject> jsonObjects = list.get(i);
        for (JSONObject jsonObject1 : jsonObjects) {
            for (String key : jsonObject1.keySet()) {
                // Values must be JSON objects; if two nodes share a key, the later node's value
                // wins.
                jsonObject.put(key, jsonObject1.getJSONObject(key));
            }
        }
        return jsonObject;
    }
}
