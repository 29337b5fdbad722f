package trainserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** ROB_ORDER_LIST: one page of the rob orders (bizMode 4), newest first. */
class RobOrderList implements TrainServer.Handler {
    @Override
    public Object handle(JSONObject param, TrainServer server) {
        String user = param.getString("user12306Name");
        List<JSONObject> matching = new ArrayList<>();
        for (JSONObject order : server.orders) {
            if (order.getIntValue("bizMode") == 4
                    && (user == null || user.isEmpty() || user.equals(order.getString("user12306Name")))) {
                matching.add(order);
            }
        }
        matching.sort(Comparator.comparingLong((JSONObject o) -> o.getLongValue("createTime")).reversed());
        int size = param.getIntValue("pageSize");
        int from = Math.min(param.getIntValue("pageIndex") * size, matching.size());
        JSONObject data = new JSONObject();
        data.put("orders", new JSONArray(new ArrayList<Object>(matching.subList(from, Math.min(from + size, matching.size())))));
        data.put("tcount", matching.size());
        data.put("robSwitch", server.robSwitch);
        return data;
    }
}
