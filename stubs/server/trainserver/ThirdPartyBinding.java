package trainserver;

import com.alibaba.fastjson.JSONObject;

/** BIND_ORDERNO_WITH_THIRDPARTY: keeps thirdParty and thirdPartyId on the stored order (rules in TrainServer). */
class ThirdPartyBinding implements TrainServer.Handler {

    @Override
    public Object handle(JSONObject param, TrainServer server) throws TrainServer.ServerError {
        String orderNo = param.getString("orderNo");
        String thirdParty = param.getString("thirdParty");
        String thirdPartyId = param.getString("thirdPartyId");
        if (isEmpty(orderNo) || isEmpty(thirdParty) || isEmpty(thirdPartyId)) {
            throw new TrainServer.ServerError(1, "缺少订单号或第三方信息");
        }
        for (JSONObject order : server.orders) {
            if (orderNo.equals(order.getString("orderNo"))) {
                order.put("thirdParty", thirdParty);
                order.put("thirdPartyId", thirdPartyId);
                JSONObject data = new JSONObject();
                data.put("orderNo", orderNo);
                return data;
            }
        }
        throw new TrainServer.ServerError(2, "订单不存在");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
