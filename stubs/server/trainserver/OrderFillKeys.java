/*
 * Stand-in for the train server's order-fill keys (search, booking data, order save, red packets),
 * computed from trains.json. The rules are listed at the top of TrainServer.java.
 */
package trainserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.atom.train.common.utils.ui.WebViewUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

class OrderFillKeys {
    static final String STATUS_UNPAID = "待支付";
    static final String STATUS_ROBBING = "抢票中";
    private final JSONObject data;
    private final Set<String> usedRedPackages = new HashSet<>();

    OrderFillKeys() {
        try (InputStream in = OrderFillKeys.class.getResourceAsStream("trains.json")) {
            data = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    void registerAll(TrainServer server) {
        server.register("SEARCH_STATION_TO_STATION", (param, s) -> search(param));
        server.register("ORDER_BOOKING_FROM_SEARCH", (param, s) -> booking(param));
        server.register("TRAIN_ORDER_SAVE", this::save);
        server.register("REDPACKAGE_LIST", this::redPackages);
    }

    /** A place is a station name or the city the station belongs to. */
    private boolean at(String station, String place) {
        return station.equals(place) || Objects.equals(data.getJSONObject("cities").getString(station), place);
    }

    private static Date parse(String text, String pattern) throws TrainServer.ServerError {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
        format.setLenient(false);
        try {
            return format.parse(String.valueOf(text));
        } catch (ParseException e) {
            throw new TrainServer.ServerError(1, "日期格式错误");
        }
    }

    private static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }

    private Object search(JSONObject param) throws TrainServer.ServerError {
        parse(param.getString("date"), "yyyy-MM-dd");
        JSONArray trains = new JSONArray();
        for (Object o : data.getJSONArray("trains")) {
            JSONObject train = (JSONObject) ((JSONObject) o).clone();
            if (at(train.getString("dStation"), param.getString("dep")) && at(train.getString("aStation"), param.getString("arr"))) {
                train.put("aCity", data.getJSONObject("cities").getString(train.getString("aStation")));
                int minutes = minutes(train.getString("aTime")) - minutes(train.getString("dTime"))
                        + 24 * 60 * (train.getString("dayAfter").isEmpty() ? 0 : Integer.parseInt(train.getString("dayAfter").substring(1)));
                train.put("time", minutes / 60 + "时" + minutes % 60 + "分");
                trains.add(train);
            }
        }
        JSONObject direct = new JSONObject();
        direct.put("trains", trains);
        JSONObject answer = new JSONObject();
        answer.put("directTrainInfo", direct);
        return answer;
    }

    private static int minutes(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
    }

    private Object booking(JSONObject param) throws TrainServer.ServerError {
        Date date = parse(param.getString("date"), "yyyy-MM-dd");
        JSONObject train = null;
        for (Object o : data.getJSONArray("trains")) {
            JSONObject t = (JSONObject) o;
            if (t.getString("trainNumber").equals(param.getString("trainNumber"))
                    && at(t.getString("dStation"), param.getString("dep")) && at(t.getString("aStation"), param.getString("arr"))) {
                train = t;
            }
        }
        if (train == null) {
            throw new TrainServer.ServerError(1, "车次不存在");
        }
        JSONArray tickets = train.getJSONArray("ticketInfos");
        String ticketId = param.getString("ticketId");
        List<String> soldOut = new ArrayList<>();
        List<String> studentSeats = new ArrayList<>();
        boolean seatFound = ticketId == null || ticketId.isEmpty();
        for (Object o : tickets) {
            JSONObject ticket = (JSONObject) o;
            seatFound |= ticket.getString("ticketId").equals(ticketId);
            if (ticket.getIntValue("count") == 0) {
                soldOut.add(ticket.getString("type"));
            }
            if (data.getJSONArray("studentSeats").contains(ticket.getString("ticketId"))) {
                studentSeats.add(ticket.getString("ticketId"));
            }
        }
        if (!seatFound) {
            throw new TrainServer.ServerError(1, "该车次无此坐席");
        }
        JSONObject answer = new JSONObject();
        answer.put("tickets", tickets);
        answer.put("preVerify", data.getBooleanValue("preVerify"));
        answer.put("buyChildTicketTip", data.getString("buyChildTicketTip"));
        answer.put("agentId", param.getString("agentId") == null ? "0" : param.getString("agentId"));
        JSONArray insurances = JSON.parseArray(data.getJSONArray("insurances").toJSONString());
        JSONObject insuranceInfo = new JSONObject();
        insuranceInfo.put("insuranceProducts", insurances);
        answer.put("insuranceInfo", insuranceInfo);
        for (Object o : insurances) {
            if (((JSONObject) o).getBooleanValue("selected")) {
                answer.put("packageShowName", ((JSONObject) o).getString("name"));
            }
        }
        JSONObject product = new JSONObject();
        product.put("productInfo", JSON.parseArray(data.getJSONArray("products").toJSONString()));
        answer.put("product", product);
        answer.put("bundleLabels", JSON.parseArray(data.getJSONArray("tiedSales").toJSONString()));
        answer.put("deliveryPaperInfo", new JSONObject());
        JSONObject bookingTrain = new JSONObject();
        bookingTrain.put("trainNumber", train.getString("trainNumber"));
        bookingTrain.put("date", format(date, "yyyy-MM-dd"));
        bookingTrain.put("depDataValue", format(date, "MM-dd"));
        bookingTrain.put("dStation", train.getString("dStation"));
        bookingTrain.put("aStation", train.getString("aStation"));
        answer.put("train", bookingTrain);
        answer.put("seatTips", soldOut.isEmpty() ? "" : "当前无票：" + String.join("、", soldOut) + "，多选坐席可提高抢票成功率");
        answer.put("extra", train.getString("trainNumber") + "|" + format(date, "yyyy-MM-dd") + "|" + (ticketId == null ? "" : ticketId));
        answer.put("studentSeatLimit", String.join(",", studentSeats));
        answer.put("studentDateLimit", data.getString("studentDateLimit"));
        return answer;
    }

    private static boolean samePassenger(JSONObject a, JSONObject b) {
        return Objects.equals(a.getString("name"), b.getString("name")) && Objects.equals(a.getString("certType"), b.getString("certType"))
                && Objects.equals(a.getString("certNo"), b.getString("certNo"));
    }

    private Object save(JSONObject param, TrainServer server) throws TrainServer.ServerError {
        JSONObject orderInfo = param.getJSONObject("orderInfo");
        JSONObject trainInfo = orderInfo == null ? null : orderInfo.getJSONObject("trainInfo");
        JSONArray passengers = orderInfo == null ? null : orderInfo.getJSONArray("passengers");
        String phone = orderInfo == null || orderInfo.getJSONObject("contact") == null ? null
                : orderInfo.getJSONObject("contact").getString("phone");
        String departure = trainInfo == null ? null : trainInfo.getString("departureTime");
        if (departure == null || departure.length() < 8 || trainInfo.getString("no") == null || passengers == null
                || passengers.isEmpty() || phone == null || !phone.matches("1\\d{10}")) {
            throw new TrainServer.ServerError(1, "订单信息不完整");
        }
        JSONArray trains = orderInfo.getJSONArray("probableTrain");
        if ("daikou".equals(orderInfo.getString("robPay"))) {
            boolean otherJourney = false;
            for (int i = 0; trains != null && i < trains.size(); i++) {
                otherJourney |= trains.getJSONObject(i).getIntValue("robJourneyType") != 0;
            }
            JSONArray dates = orderInfo.getJSONArray("probableTrainDate");
            if (otherJourney || (dates != null && !dates.isEmpty())) {
                throw new TrainServer.ServerError(461, "信用抢只支持单个日期的普通车次，确定后将去掉备选日期和改签、残值车次");
            }
        }
        long now = server.now();
        String robEndDate = orderInfo.getString("robEndDate");
        if (robEndDate != null && !robEndDate.isEmpty() && !parse(robEndDate, "yyyy-MM-dd HH:mm").after(new Date(now))) {
            throw new TrainServer.ServerError(115, "停止抢票时间已过，请重新选择");
        }
        String date = format(parse(departure.substring(0, 8), "yyyyMMdd"), "yyyy-MM-dd");
        boolean checkConflict = !orderInfo.getBooleanValue("scheduleConflict");
        int unpaid = 0;
        for (JSONObject order : server.orders) {
            JSONArray others = order.getJSONArray("passengers");
            if (checkConflict && others != null && date.equals(order.getString("date"))) {
                for (Object mine : passengers) {
                    for (Object theirs : others) {
                        if (samePassenger((JSONObject) mine, (JSONObject) theirs)) {
                            throw new TrainServer.ServerError(116, "乘客" + ((JSONObject) mine).getString("name") + "在"
                                    + date + "已有抢票订单" + order.getString("orderNo") + "，是否继续下单？");
                        }
                    }
                }
            }
            if (phone.equals(order.getString("contactPhone")) && STATUS_UNPAID.equals(order.getString("status"))) {
                unpaid++;
            }
        }
        if (unpaid >= 3) {
            JSONObject jump = new JSONObject();
            jump.put("toPage", 2);
            jump.put("jumpSchema", WebViewUtil.RAILWAY_SCHEME + "orderList");
            throw new TrainServer.ServerError(180, "您有" + unpaid + "个未支付订单，请先处理", jump);
        }
        double price = orderInfo.getDoubleValue("ticketPrice");
        double hiPrice = orderInfo.getDoubleValue("hiTicketPrice");
        JSONObject reqThrough = param.getJSONObject("reqThrough");
        if (hiPrice > price && (reqThrough == null || !"1".equals(reqThrough.getString("priceSpreadConfirmed")))) {
            JSONObject alert = new JSONObject();
            alert.put("title", "差价说明");
            alert.put("content", "将按所选最高票价" + orderInfo.getString("hiTicketPrice") + "元/人预付，抢到低价坐席后退还差价");
            alert.put("buttons", JSON.parseArray("[{\"text\":\"确认下单\",\"type\":2,\"throughOgnl\":{\"priceSpreadConfirmed\":\"1\"}},"
                    + "{\"text\":\"修改坐席\",\"type\":0}]"));
            JSONObject window = new JSONObject();
            window.put("alertWindow", alert);
            throw new TrainServer.ServerError(182, "", window);
        }
        // pay amount: tickets at the highest price, insurance, tied sales, less the red packets
        double pay = hiPrice * passengers.size();
        if (orderInfo.getBooleanValue("withInsurance")) {
            for (int i = 0; i < passengers.size(); i++) {
                pay += orderInfo.getDoubleValue("insurancePrice") * passengers.getJSONObject(i).getIntValue("insuranceCount");
            }
        }
        JSONArray bundles = param.getJSONArray("bundlesBought");
        for (int i = 0; bundles != null && i < bundles.size(); i++) {
            pay += bundles.getJSONObject(i).getDoubleValue("unitPrice") * bundles.getJSONObject(i).getIntValue("num");
        }
        JSONArray coupons = orderInfo.getJSONArray("couponList");
        for (int i = 0; coupons != null && i < coupons.size(); i++) {
            if (usedRedPackages.add(coupons.getJSONObject(i).getString("id"))) {
                pay -= coupons.getJSONObject(i).getDoubleValue("price");
            }
        }
        boolean toPay = pay > 0 && !"daikou".equals(orderInfo.getString("robPay"));
        JSONObject order = new JSONObject();
        order.put("orderNo", "R" + format(new Date(now), "yyyyMMdd") + String.format("%04d", server.orders.size() + 1));
        order.put("bizMode", param.getIntValue("bizMode"));
        JSONObject user = orderInfo.getJSONObject("user12306Info");
        order.put("user12306Name", user == null || user.getString("account") == null ? "" : user.getString("account"));
        order.put("contactPhone", phone);
        order.put("dep", trainInfo.getString("from"));
        order.put("arr", trainInfo.getString("to"));
        order.put("date", date);
        JSONArray trainNos = new JSONArray();
        for (int i = 0; trains != null && i < trains.size(); i++) {
            trainNos.add(trains.getJSONObject(i).getString("no"));
        }
        if (trainNos.isEmpty()) {
            trainNos.add(trainInfo.getString("no"));
        }
        order.put("trainNos", trainNos);
        JSONArray seats = new JSONArray();
        seats.add(trainInfo.getString("seat"));
        if (trainInfo.getJSONArray("candidateSeats") != null) {
            seats.addAll(trainInfo.getJSONArray("candidateSeats"));
        }
        order.put("seats", seats);
        order.put("status", toPay ? STATUS_UNPAID : STATUS_ROBBING);
        order.put("createTime", now);
        order.put("passengers", passengers);
        order.put("payAmount", Math.max(pay, 0));
        order.put("robEndDate", robEndDate);
        server.orders.add(order);

        JSONObject answer = new JSONObject();
        JSONObject answerOrder = new JSONObject();
        answerOrder.put("orderNo", order.getString("orderNo"));
        answerOrder.put("contact", orderInfo.getJSONObject("contact"));
        answer.put("orderInfo", answerOrder);
        answer.put("toPage", toPay ? 0 : 1);
        answer.put("payFinishSwitch", server.payFinishSwitch);
        if (toPay) {
            JSONObject payInfo = new JSONObject();
            payInfo.put("payTypeList", data.getJSONArray("payTypes"));
            answer.put("payInfo", payInfo);
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        int minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        if (minute < 6 * 60 || minute >= 23 * 60) {
            answer.put("notWorkingHoursTips", "当前为12306非服务时间（23:00-06:00），订单已提交，将在06:00后开始抢票");
        }
        return answer;
    }

    private Object redPackages(JSONObject param, TrainServer server) {
        double orderPrice = param.getDoubleValue("orderPrice");
        String today = format(new Date(server.now()), "yyyy-MM-dd");
        JSONArray usable = new JSONArray();
        for (Object o : data.getJSONArray("redPackages")) {
            JSONObject red = (JSONObject) o;
            if (!usedRedPackages.contains(red.getString("id")) && today.compareTo(red.getString("endDate")) <= 0
                    && orderPrice >= red.getDoubleValue("limitPrice") && orderPrice > red.getDoubleValue("price")) {
                usable.add(red);
            }
        }
        JSONObject answer = new JSONObject();
        answer.put("redPackages", usable);
        return answer;
    }
}
