/*
 * Steps through every combination of one value per node, like an odometer whose last node is the
 * fastest digit. Each MockNode links to the node before it through front, so when a node runs past
 * its values it resets to zero and carries into that earlier node; getNextSource only advances the
 * last node and then reads the current value of every node.
 */
package com.dc.angry.google_pay.mock;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Mocker2 {

    /**
     * Nodes in input order; mockNodes must not be empty, or getNextSource fails reading the last
     * node.
     */
    private List<MockNode<JSONObject>> total = new ArrayList<>();

    public Mocker2(JSONArray mockNodes) {

        MockNode<JSONObject> tMockNode = null;

        for (JSONObject obj : mockNodes.toJavaList(JSONObject.class)) {
            if (tMockNode == null) {
                tMockNode = new MockNode<>();
            } else {
                tMockNode = tMockNode.next();
            }
            String key = obj.getString("key");
            // Each value is wrapped as {"key":key,"value":v} so get() returns both the name and
            // the choice.
            Object[] objects = obj.getJSONArray("value").toArray();
            for (Object o : objects) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("key", key);
                jsonObject.put("value", o);
                tMockNode.ts.add(jsonObject);
            }
            total.add(tMockNode);
        }
        // The last node starts one before its first value, so the first call gives all zeros.
        if (tMockNode != null) {
            tMockNode.index = -1;
        }
    }

    public JSONObject getNextSource() {
        // Advances before reading. With two nodes of two values each, the index pairs returned are
        // (0,0), (0,1), (1,0), (1,1), then null on this and every later call.
        if (total.get(total.size() - 1).tryAdd()) {
            JSONObject data = new JSONObject();
            for (MockNode<JSONObject> node: total) {
                JSONObject jsonObject = node.get();
                data.put(jsonObject.getString("key"), jsonObject.get("value"));
            }
            return data;
        }
        return null;
    }

    class MockNode<T> {

        MockNode<T> front;
        int index;
        List<T> ts = new ArrayList<>();

        /**
         * Returns false only when the carry reaches the first node, which has no front, and that
         * node runs out too; each node that overflows on the way is reset to 0 first.
         */
        boolean tryAdd() {
            index++;
            if (index >= ts.size()) {
                if (front == null) {
                    return false;
                } else {
                    index = 0;
                    return front.tryAdd();
                }
            } else {
                return true;
            }
        }

        MockNode<T> next() {
            MockNode<T> mockNode = new MockNode<>();
            mockNode.front = this;
            return mockNode;
        }

        T get() {
            return ts.get(index);
        }
    }
}
