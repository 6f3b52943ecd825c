// Stands in for the e-medicine app's backend, which can't be had. An HTTP server on 127.0.0.1:8000
// (API under /api/, the password change under /auth/password/, served files under /media/) that keeps
// its state in memory, seeded from stubs/backend/data.json, and serves files from stubs/backend/files/.
// Messages a person would receive (OTPs, codes) are printed to System.out. Start alone with main.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Backend
{
    public static final int PORT = 8000;
    static final String BASE = "http://127.0.0.1:" + PORT + "/";
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String[] ANSWERS = {"Yes", "No", "Sometimes"};
    static final int[] POINTS = {4, 0, 2};

    private static HttpServer server;
    private static final File DIR = new File(System.getProperty("backend.dir", "stubs/backend"));
    private static final SecureRandom RANDOM = new SecureRandom();
    private static JSONObject db;
    private static final Map<String, String> otps = new HashMap<>(), emailKeys = new HashMap<>();
    private static final Set<String> verifiedMobiles = new HashSet<>(), resetMobiles = new HashSet<>(), usedCodes = new HashSet<>();
    private static final Map<String, Integer> rechargeCodes = new HashMap<>();
    private static final Map<String, List<JSONObject>> posted = new HashMap<>();

    /** A reply with an HTTP status other than 200. */
    static class Reply extends RuntimeException
    {
        private static final long serialVersionUID = 1L;
        final int code;
        final JSONObject body;

        Reply(int code, JSONObject body)
        {
            this.code = code;
            this.body = body;
        }
    }

    public static void main(String[] args)
    {
        start();
        System.out.println("[backend] listening on " + BASE);
    }

    /** Starts the server once on 127.0.0.1:8000; later calls do nothing. */
    public static synchronized void start()
    {
        if (server != null)
            return;
        reset();
        try
        {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        }
        catch (IOException e)
        {
            throw new IllegalStateException("backend stand-in cannot listen on port " + PORT, e);
        }
        server.createContext("/", Backend::handle);
        server.start();
    }

    /** Stops serving, as when the backend cannot be reached; start() serves again (tests only). */
    public static synchronized void stop()
    {
        server.stop(0);
        server = null;
    }

    /** Drops all state and seeds it again from data.json. */
    public static synchronized void reset()
    {
        otps.clear();
        emailKeys.clear();
        verifiedMobiles.clear();
        resetMobiles.clear();
        usedCodes.clear();
        rechargeCodes.clear();
        posted.clear();
        File file = new File(DIR, "data.json");
        try
        {
            db = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            rows("diversion_usage").addAll(list(db.getJSONArray("diversion_usage")));
            for (JSONObject p : list(db.getJSONArray("patients")))
                if (p.has("prescription") && !p.getJSONObject("prescription").has("prescribed_date"))
                    p.getJSONObject("prescription").put("prescribed_date", LocalDate.now().toString());
        }
        catch (IOException | JSONException e)
        {
            throw new IllegalStateException("cannot read " + file.getAbsolutePath(), e);
        }
    }

    /** Makes a recharge code valid for the given number of days (tests only). */
    public static synchronized void addRechargeCode(String code, int days)
    {
        rechargeCodes.put(code, days);
    }

    /** Sets the newest app version that check/update compares with (tests only). */
    public static synchronized void setAppVersion(int version)
    {
        try
        {
            db.getJSONObject("app").put("version", version);
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The OTP last issued to a mobile number and not yet used, or null. */
    public static synchronized String lastOtp(String mobile)
    {
        return otps.get(mobile);
    }

    /** The verification code last mailed to an email address, or null. */
    public static synchronized String lastEmailKey(String email)
    {
        return emailKeys.get(email);
    }

    /**
     * Rows received, each with its "patient" code: kind is diagnosis, feedback, rating, thi,
     * masker_usage, diversion_usage, prescription_usage or medicine_usage.
     */
    public static synchronized List<JSONObject> posted(String kind)
    {
        return new ArrayList<>(rows(kind));
    }

    /** The live state seeded from data.json, for tests that need other doctors or files (tests only). */
    public static synchronized JSONObject data()
    {
        return db;
    }

    /** A copy of a patient's stored record, or null. */
    public static synchronized JSONObject patient(String code)
    {
        try
        {
            JSONObject p = find("patients", "code", code);
            return p == null ? null : new JSONObject(p.toString());
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    static void handle(HttpExchange ex) throws IOException
    {
        // The raw text, since a path such as "//auth/password/" would parse as an authority.
        String path = ex.getRequestURI().toString().split("\\?")[0].replaceAll("/+", "/");
        int code = 200;
        byte[] bytes;
        String type = "application/json; charset=utf-8";
        try
        {
            if (path.startsWith("/media/"))
            {
                String name = path.substring(7);
                File file = new File(new File(DIR, "files"), name);
                if (name.contains("/") || !file.isFile())
                    throw new Reply(404, obj("detail", "Not found."));
                bytes = Files.readAllBytes(file.toPath());
                type = mime(name);
            }
            else
            {
                JSONObject body;
                try
                {
                    String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                    body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                }
                catch (JSONException e)
                {
                    throw new Reply(400, obj("detail", "JSON parse error"));
                }
                String route = path.startsWith("/api/") ? path.substring(5) : "@" + path.substring(1);
                if (route.endsWith("/"))
                    route = route.substring(0, route.length() - 1);
                synchronized (Backend.class)
                {
                    bytes = route(ex.getRequestMethod() + " " + route, body, ex).toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        }
        catch (Reply r)
        {
            code = r.code;
            bytes = r.body.toString().getBytes(StandardCharsets.UTF_8);
        }
        catch (RuntimeException | JSONException e)
        {
            e.printStackTrace();
            code = 500;
            bytes = "{\"detail\":\"Server error\"}".getBytes(StandardCharsets.UTF_8);
        }
        System.out.println("[backend] " + ex.getRequestMethod() + " " + path + " -> " + code);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(bytes);
        }
    }

    static JSONObject route(String route, JSONObject in, HttpExchange ex) throws JSONException
    {
        switch (route)
        {
            case "POST authenticate/user":
            {
                JSONObject p = find("patients", "code", in.optString("username"));
                if (p == null || !p.getString("password_sha256").equals(sha(in.optString("password"))))
                    return obj("status", "failed", "error", "Invalid unique code or password");
                if (!p.has("token"))
                    p.put("token", newToken());
                return user(p).put("status", "success").put("password", in.optString("password")).put("token", p.getString("token"));
            }
            case "POST verify/passcode":
                if (find("doctors", "passcode", in.optString("passcode")) == null || !"patient".equals(in.optString("user_type")))
                    return obj("status", "failed", "error", "Invalid registration passcode");
                return obj("status", "success", "message", "Passcode verified");
            case "POST verify/number":
                sendOtp(in.optString("mobile"));
                return obj("status", "success", "message", "OTP sent to " + in.optString("mobile"));
            case "POST add/number":
            {
                String mobile = in.optString("mobile");
                if (find("patients", "mobile", mobile) != null)
                    return obj("status", "exists", "message", "This mobile number is already registered");
                if (!useOtp(mobile, in.optString("code")))
                    return obj("status", "failed", "message", "Invalid OTP");
                verifiedMobiles.add(mobile);
                return obj("status", "success", "message", "Mobile number verified");
            }
            case "POST register":
                return register(in);
            case "GET activate/user":
            {
                JSONObject p = auth(ex, in);
                String key = emailKeys.get(p.getString("email"));
                if (key == null || !("key=" + key).equals(ex.getRequestURI().getRawQuery()))
                    return obj("status", "failed", "message", "Invalid verification code");
                p.put("email_verified", true);
                return user(p).put("status", "success");
            }
            case "POST forgot/password":
            {
                String mobile = in.optString("mobile");
                if (find("patients", "mobile", mobile) == null)
                    return obj("status", "failed", "message", "This mobile number is not registered");
                sendOtp(mobile);
                return obj("status", "success", "message", "OTP sent to " + mobile);
            }
            case "POST verify/otp":
                if (!useOtp(in.optString("mobile"), in.optString("code")))
                    return obj("status", "failed", "message", "Invalid OTP");
                resetMobiles.add(in.optString("mobile"));
                return obj("status", "success", "message", "OTP verified");
            case "POST new/password":
            {
                String mobile = in.optString("mobile_number"), password = in.optString("new_password");
                JSONObject p = find("patients", "mobile", mobile);
                if (p == null || !resetMobiles.contains(mobile))
                    return obj("status", "failed", "message", "Please verify your mobile number first");
                if (password.length() < 8)
                    return obj("status", "failed", "message", "Password must contain at least 8 characters");
                p.put("password_sha256", sha(password));
                resetMobiles.remove(mobile);
                return obj("status", "success", "message", "Password changed successfully. Please login");
            }
            case "POST @auth/password":
            {
                JSONObject p = auth(ex, in);
                if (!p.getString("password_sha256").equals(sha(in.optString("current_password"))))
                    throw new Reply(400, obj("current_password", new JSONArray().put("Invalid password.")));
                if (in.optString("new_password").length() < 8)
                    throw new Reply(400, obj("new_password", new JSONArray().put("This password is too short. It must contain at least 8 characters.")));
                p.put("password_sha256", sha(in.optString("new_password")));
                return obj("status", "success", "message", "Password changed");
            }
            case "POST subscribe":
                return subscribe(auth(ex, in), in.optString("code"));
            case "GET check/subscription":
            {
                JSONObject p = auth(ex, in);
                if (!p.has("subscription_expiry") || !LocalDateTime.parse(p.getString("subscription_expiry"), TIME).isAfter(LocalDateTime.now()))
                    return obj("status", "failed", "message", "No active subscription. Please recharge to continue");
                return obj("status", "success", "subscription", obj("expiry_time", p.getString("subscription_expiry")));
            }
            case "GET prescription/latest":
                return prescription(auth(ex, in));
            case "POST check/update":
            {
                JSONObject app = db.getJSONObject("app");
                if (in.optInt("is_doctor") != 0 || in.optInt("current_version") >= app.getInt("version"))
                    return obj("status", "failed", "message", "App is up to date");
                return obj("status", "success", "message", "Version " + app.getInt("version") + " is available. Please update the app",
                        "data", obj("app_file", BASE + "media/" + app.getString("file"), "version", app.getInt("version")));
            }
            case "POST add/fcm/token":
            {
                JSONObject p = auth(ex, in);
                if (in.optString("fcm_token").isEmpty())
                    return obj("status", "failed", "message", "FCM token is missing");
                p.put("fcm_token", in.getString("fcm_token"));
                return obj("status", "success", "message", "FCM token saved");
            }
            case "POST rate":
            {
                JSONObject p = auth(ex, in);
                double rating = in.optDouble("rating", 0);
                if (!(rating > 0 && rating <= 5))
                    return obj("status", "failed", "message", "Please give a rating from 1 to 5 stars");
                rows("rating").add(obj("patient", p.getString("code"), "rating", rating));
                return obj("status", "success", "message", "Thank you for rating us " + rating + " stars");
            }
            case "POST update/maskers":
                return updateMaskers(auth(ex, in), in);
            case "GET counselling":
                return counselling(auth(ex, in));
            case "GET relaxation":
            {
                auth(ex, in);
                String query = ex.getRequestURI().toString(), only = query.contains("?type=") ? query.substring(query.indexOf("?type=") + 6) : null;
                JSONArray files = new JSONArray();
                for (JSONObject f : list(db.getJSONArray("relaxation")))
                    if (only == null || only.equals(f.getString("type")))
                        files.put(obj("file", BASE + "media/" + f.getString("file"), "type", f.getString("type")));
                return obj("status", "success", "files", files);
            }
            case "POST add/masker/usage":
            case "POST add/diversion/usage":
            case "POST add/prescription/usage":
            case "POST add/medicine/usage":
            {
                JSONObject p = auth(ex, in);
                String kind = route.split("/")[1] + "_usage";
                List<JSONObject> received;
                try
                {
                    received = list(new JSONArray(in.optString(kind)));
                }
                catch (JSONException e)
                {
                    return obj("status", "failed", "message", "Invalid " + kind.replace('_', ' ') + " data");
                }
                for (JSONObject row : received)
                    rows(kind).add(row.put("patient", p.getString("code")));
                return obj("status", "success", "message", received.size() + " " + kind.replace('_', ' ') + " rows synced");
            }
            case "POST add/diagnosis":
            {
                JSONObject p = auth(ex, in);
                try
                {
                    rows("diagnosis").add(obj("patient", p.getString("code"), "frequency", Double.parseDouble(in.optString("frequency").trim()),
                            "amplitude", Double.parseDouble(in.optString("amplitude").trim()), "time", LocalDateTime.now().format(TIME)));
                }
                catch (NumberFormatException e)
                {
                    return obj("status", "failed", "message", "Invalid diagnosis reading");
                }
                return obj("status", "success", "message", "Diagnosis data submitted");
            }
            case "POST rankings":
                return rank(auth(ex, in), in.optString("game_name"));
            case "POST get/questions":
            {
                auth(ex, in);
                String language = in.optString("language", "English");
                JSONArray questions = db.getJSONObject("thi_questions").optJSONArray(language), data = new JSONArray();
                if (questions == null)
                    return obj("status", "failed", "message", "Questions are not available in " + language);
                for (JSONObject q : list(questions))
                {
                    JSONArray options = new JSONArray();
                    for (int i = 0; i < q.getJSONArray("options").length(); i++)
                        options.put(obj("option", q.getJSONArray("options").getString(i)));
                    data.put(obj("id", q.getInt("id"), "description", q.getString("description"), "options", options));
                }
                return obj("status", "success", "data", data);
            }
            case "POST submit/answers":
                return submitAnswers(auth(ex, in), in);
            case "POST change/doctor":
            {
                JSONObject p = auth(ex, in), doctor = find("doctors", "code", in.optString("doctor_code"));
                if (doctor == null)
                    return obj("status", "failed", "message", "Invalid doctor code");
                if (doctor.getInt("id") == p.getInt("doctor"))
                    return obj("status", "failed", "message", "This doctor is already your doctor");
                p.put("doctor", doctor.getInt("id")).put("thi_due", true).remove("prescription");
                return obj("status", "success", "message", "Doctor changed to " + doctor.getString("name") + ". Please take the THI test");
            }
            case "GET profile":
                return obj("status", "success", "data", obj("profile", profile(auth(ex, in))));
            case "PUT profile/edit":
                return editProfile(auth(ex, in), in);
            case "POST feedback":
            {
                JSONObject p = auth(ex, in);
                String text = in.optString("description").trim();
                if (text.isEmpty() || text.length() > 200)
                    return obj("status", "failed", "message", "Feedback must have 1 to 200 characters");
                rows("feedback").add(obj("patient", p.getString("code"), "description", text));
                return obj("status", "success", "message", "Thank you for your feedback");
            }
            default:
                throw new Reply(404, obj("detail", "Not found."));
        }
    }

    static JSONObject register(JSONObject in) throws JSONException
    {
        JSONObject doctor = find("doctors", "passcode", in.optString("doctor_code"));
        String mobile = in.optString("mobile_number"), email = in.optString("email").trim();
        if (!email.isEmpty() && find("patients", "email", email) != null)
            return obj("status", "failed", "email", "This email is already registered");
        if (find("patients", "mobile", mobile) != null)
            return obj("status", "failed", "mobile_number", "This mobile number is already registered");
        if (!verifiedMobiles.contains(mobile))
            return obj("status", "failed", "mobile_number", "This mobile number is not verified");
        if (doctor == null)
            return obj("status", "failed", "doctor_code", "Invalid registration passcode");
        String code;
        int n = db.getJSONArray("patients").length();
        do
            code = "PT" + (100001 + n++);
        while (find("patients", "code", code) != null);
        JSONObject p = obj("code", code, "password_sha256", sha(code), "token", newToken(), "doctor", doctor.getInt("id"),
                "email_verified", email.isEmpty(), "thi_due", true);
        setProfile(p, in);
        db.getJSONArray("patients").put(p);
        verifiedMobiles.remove(mobile);
        send(mobile, "Welcome to e-medicine. Your unique code is " + code + " and your password is " + code);
        JSONObject reply = user(p).put("status", "success").put("token", p.getString("token"));
        if (!email.isEmpty())
        {
            String key = digits();
            emailKeys.put(email, key);
            send(email, "Your e-medicine email verification code is " + key);
            reply.put("key", key);
        }
        return reply;
    }

    static JSONObject subscribe(JSONObject p, String code) throws JSONException
    {
        Integer days = rechargeCodes.get(code);
        if (days == null)
            return obj("status", "failed", "message", "Invalid recharge code");
        if (usedCodes.contains(code))
            return obj("status", "failed", "message", "This recharge code has already been used");
        LocalDateTime from = LocalDateTime.now().withNano(0);
        if (p.has("subscription_expiry") && LocalDateTime.parse(p.getString("subscription_expiry"), TIME).isAfter(from))
            from = LocalDateTime.parse(p.getString("subscription_expiry"), TIME);
        usedCodes.add(code);
        p.put("subscription_expiry", from.plusDays(days).format(TIME));
        return obj("status", "success", "message", "Subscribed", "subscription", obj("expiry_time", p.getString("subscription_expiry")));
    }

    static JSONObject prescription(JSONObject p) throws JSONException
    {
        JSONObject pr = p.optJSONObject("prescription");
        if (pr == null)
            return p.getBoolean("thi_due") ? obj("status", "failed", "error", "No prescription found. Please take the THI test", "thi_status", 1)
                    : obj("status", "failed", "error", "Your doctor has not issued a prescription yet", "thi_status", 0);
        LocalDate from = LocalDate.parse(pr.getString("prescribed_date"));
        JSONArray medicines = new JSONArray(), maskers = new JSONArray();
        for (JSONObject m : list(pr.getJSONArray("medicines")))
            medicines.put(new JSONObject(m.toString()).put("end_date_time", from.plusDays(m.getInt("days")).toString()));
        for (int i = 0; i < pr.getJSONArray("maskers").length(); i++)
            maskers.put(masker(pr.getJSONArray("maskers").getInt(i)));
        return obj("status", "success", "maskers", maskers, "prescription", obj("id", pr.getLong("id"), "prescribed_date", from.toString(),
                "next_appointment_date", from.plusDays(pr.getInt("appointment_in_days")).toString(), "masking", pr.getJSONObject("masking"),
                "diversion", pr.getJSONObject("diversion"), "medicines", medicines));
    }

    static JSONObject updateMaskers(JSONObject p, JSONObject in) throws JSONException
    {
        JSONObject pr = p.optJSONObject("prescription");
        if (pr == null || pr.getLong("id") != in.optLong("prescription"))
            return obj("status", "failed", "message", "Prescription not found");
        List<Integer> current = new ArrayList<>(), drop = new ArrayList<>(), added = new ArrayList<>();
        for (int i = 0; i < pr.getJSONArray("maskers").length(); i++)
            current.add(pr.getJSONArray("maskers").getInt(i));
        try
        {
            for (String id : in.optString("maskers_list").split(","))
                drop.add(Integer.parseInt(id.trim()));
        }
        catch (NumberFormatException e)
        {
            return obj("status", "failed", "message", "Invalid masker list");
        }
        if (!current.containsAll(drop))
            return obj("status", "failed", "message", "Only maskers of your prescription can be replaced");
        for (JSONObject m : list(db.getJSONArray("maskers")))
            if (m.getInt("options") == in.optInt("option") && !current.contains(m.getInt("id")) && added.size() < drop.size())
                added.add(m.getInt("id"));
        if (added.size() < drop.size())
            return obj("status", "failed", "message", "No other maskers are available for this option");
        current.removeAll(drop);
        current.addAll(added);
        pr.put("maskers", new JSONArray(current));
        JSONArray fresh = new JSONArray();
        for (int id : added)
            fresh.put(masker(id));
        return obj("status", "success", "message", "Maskers replaced", "prescription", pr.getLong("id"), "new_maskers", fresh);
    }

    static JSONObject counselling(JSONObject p) throws JSONException
    {
        JSONArray mine = new JSONArray(), others = new JSONArray();
        int count = 0;
        for (JSONObject d : list(db.getJSONArray("doctors")))
        {
            JSONArray files = new JSONArray();
            for (JSONObject f : list(d.getJSONArray("files")))
                files.put(obj("id", f.getLong("id"), "content", BASE + "media/" + f.getString("file"), "file_type", f.getString("type")));
            count += files.length();
            (d.getInt("id") == p.getInt("doctor") ? mine : others).put(obj("doctor_id", d.getLong("id"), "doctor_name", d.getString("name"), "counsellors", files));
        }
        if (mine.length() == 0)
            return obj("status", "error", "detail", new JSONArray().put("Your doctor is no longer available"));
        if (count == 0)
            return obj("status", "failed", "message", "No counselling files are available");
        return obj("status", "success", "allotted_doctors", mine, "other_doctors", others);
    }

    static JSONObject rank(JSONObject p, String game) throws JSONException
    {
        Map<String, Integer> totals = new HashMap<>();
        for (JSONObject row : rows("diversion_usage"))
            if (norm(row.optString("game_name")).equals(norm(game)))
                totals.merge(row.getString("patient"), row.optInt("score"), Integer::sum);
        Integer mine = totals.get(p.getString("code"));
        if (mine == null)
            return obj("status", "failed", "message", "No " + game + " scores synced yet. Play and sync to get your rank");
        int rank = 1;
        for (int total : totals.values())
            if (total > mine)
                rank++;
        return obj("status", "success", "message", "Rank among " + totals.size() + " players", "rank", rank);
    }

    static JSONObject submitAnswers(JSONObject p, JSONObject in) throws JSONException
    {
        String language = in.optString("language", "English");
        JSONArray questions = db.getJSONObject("thi_questions").optJSONArray(language);
        JSONObject answers;
        try
        {
            answers = new JSONObject(in.optString("answers"));
        }
        catch (JSONException e)
        {
            return obj("status", "failed", "message", "Please answer all questions");
        }
        if (questions == null)
            questions = db.getJSONObject("thi_questions").getJSONArray("English");
        int score = 0;
        for (JSONObject q : list(questions))
        {
            int i = java.util.Arrays.asList(ANSWERS).indexOf(answers.optString(String.valueOf(q.getInt("id"))));
            if (i < 0)
                return obj("status", "failed", "message", "Please answer all questions");
            score += POINTS[i];
        }
        rows("thi").add(obj("patient", p.getString("code"), "language", language, "answers", answers, "score", score));
        p.put("thi_due", false);
        return obj("status", "success", "message", "THI test submitted. Your score is " + score);
    }

    static JSONObject editProfile(JSONObject p, JSONObject in) throws JSONException
    {
        String email = in.optString("email").trim(), mobile = in.optString("mobile_number");
        JSONObject other = find("patients", "email", email);
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            return obj("status", "failed", "email", "Enter a valid email address");
        if (!email.isEmpty() && other != null && other != p)
            return obj("status", "failed", "email", "This email is already registered");
        other = find("patients", "mobile", mobile);
        if (mobile.isEmpty() || other != null && other != p)
            return obj("status", "failed", "mobile_number", mobile.isEmpty() ? "Mobile number is required" : "This mobile number is already registered");
        setProfile(p, in);
        return obj("status", "success", "data", obj("profile", profile(p)));
    }

    static void setProfile(JSONObject p, JSONObject in) throws JSONException
    {
        // dob is kept as sent: the server takes yyyy-MM-dd, as the app's date pickers write it.
        String dob = in.optString("dob");
        p.put("initial", in.optString("initial")).put("first_name", in.optString("first_name")).put("last_name", in.optString("last_name"))
                .put("gender", in.optString("gender")).put("email", in.optString("email").trim()).put("mobile", in.optString("mobile_number"))
                .put("dob", dob).put("country", in.optString("country")).put("state", in.optString("state")).put("city", in.optString("city"));
    }

    static JSONObject profile(JSONObject p) throws JSONException
    {
        return obj("user", obj("first_name", p.getString("first_name"), "last_name", p.getString("last_name"), "email", p.getString("email")),
                "contact", obj("mobile_number", p.getString("mobile")), "city", p.getString("city"), "state", p.getString("state"),
                "country", p.getString("country"), "dob", p.getString("dob"), "gender", p.getString("gender"), "initial", p.getString("initial"),
                "is_email_verified", p.getBoolean("email_verified"), "is_mobile_verified", true);
    }

    static JSONObject user(JSONObject p) throws JSONException
    {
        return obj("uniquecode", p.getString("code"), "first_name", p.getString("first_name"), "last_name", p.getString("last_name"),
                "initials", p.getString("initial"));
    }

    static JSONObject masker(int id) throws JSONException
    {
        JSONObject m = new JSONObject(find("maskers", "id", String.valueOf(id)).toString());
        return m.put("file", BASE + "media/" + m.getString("file"));
    }

    /** The patient named by "Token <token>" in Authorization (or a "token" field in the body); refused with 401 otherwise. */
    static JSONObject auth(HttpExchange ex, JSONObject in) throws JSONException
    {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        String token = header != null && header.startsWith("Token ") ? header.substring(6).trim() : in.optString("token");
        JSONObject p = token.isEmpty() ? null : find("patients", "token", token);
        if (p == null)
            throw new Reply(401, obj("detail", "Invalid token."));
        return p;
    }

    static void sendOtp(String mobile)
    {
        String otp = digits();
        otps.put(mobile, otp);
        send(mobile, "Your e-medicine OTP is " + otp);
    }

    static boolean useOtp(String mobile, String code)
    {
        if (code.isEmpty() || !code.equals(otps.get(mobile)))
            return false;
        otps.remove(mobile);
        return true;
    }

    static void send(String to, String text)
    {
        System.out.println("[backend] message to " + to + ": " + text);
    }

    static JSONObject find(String table, String key, String value) throws JSONException
    {
        for (JSONObject o : list(db.getJSONArray(table)))
            if (o.has(key) && String.valueOf(o.get(key)).equals(value))
                return o;
        return null;
    }

    static List<JSONObject> list(JSONArray array) throws JSONException
    {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            out.add(array.getJSONObject(i));
        return out;
    }

    static List<JSONObject> rows(String kind)
    {
        return posted.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    static JSONObject obj(Object... pairs) throws JSONException
    {
        JSONObject o = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2)
            o.put((String) pairs[i], pairs[i + 1]);
        return o;
    }

    static String norm(String name)
    {
        return name.toLowerCase().replaceAll("[^a-z]", "");
    }

    static String digits()
    {
        return String.format("%06d", RANDOM.nextInt(1000000));
    }

    static String newToken()
    {
        return String.format("%040x", new java.math.BigInteger(160, RANDOM));
    }

    static String sha(String text)
    {
        try
        {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        }
        catch (java.security.NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    static String mime(String name)
    {
        return name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".mp4") ? "video/mp4"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
    }
}
