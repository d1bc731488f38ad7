// Stand-in for the school server (see the class comment); not part of the app.
package com.valvirix.sactin.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.imageio.ImageIO;

/**
 * Stand-in for the school server the app talks to through Retrofit (Api/APIInterface), which
 * cannot be reached here. It serves every APIInterface method, computing each answer from its
 * in-memory state (loaded at start from a plain JSON data file, stubs/server/data.json by default)
 * and the request, and it stores files: PUT of any path (the S3 stand-in's bucket/key) keeps the
 * bytes, GET of a stored path returns them. The files the data names (paths starting "files/" or
 * "uploads/") are made at start: small generated images and PDFs. "{base}" in the data file stands
 * for the server's own URL. API requests need "Authorization: Bearer <token>" of a known user
 * (401 otherwise); file requests need none.
 *
 * Run: java -cp gson.jar stubs/server/java/com/valvirix/sactin/stubserver/SchoolServer.java [port]
 * Tests: SchoolServer.start(0, null) then url() and stop().
 */
public class SchoolServer {

    private static final int TEACHER = 3, PARENT = 5, STAFF = 15;
    private static final Gson GSON = new Gson();
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern FILE_PATH = Pattern.compile("(?:files|uploads)/[\\w./-]+\\.\\w+");

    private record Blob(String type, byte[] bytes) {}

    /** The signed-in user and the request's parameters; a missing required one gives 400. */
    private record Req(JsonObject user, Map<String, String> p) {
        String s(String key) {
            String v = p.get(key);
            if (v == null) throw new Fail(400, "Missing " + key);
            return v;
        }

        int i(String key) {
            try {
                return Integer.parseInt(s(key).trim());
            } catch (NumberFormatException e) {
                throw new Fail(400, key + " is not a number");
            }
        }

        Integer opt(String key) {
            return p.containsKey(key) && !p.get(key).isEmpty() ? i(key) : null;
        }
    }

    private interface Handler {
        JsonObject handle(Req r);
    }

    /** Ends a request with an HTTP error code and a message. */
    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final String url;
    private final JsonObject db;
    private final Map<String, Blob> files = new ConcurrentHashMap<>();
    private final Map<String, Handler> routes = new HashMap<>();

    private SchoolServer(int port, File dataFile) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        String text = Files.readString(dataFile.toPath()).replace("{base}", url);
        db = JsonParser.parseString(text).getAsJsonObject();
        Matcher m = FILE_PATH.matcher(text);
        while (m.find()) files.computeIfAbsent(m.group(), SchoolServer::generate);
        routes();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "school-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::exchange);
        http.start();
    }

    /** Starts on port (0 = a free one) with dataFile (null = the default data file). */
    public static SchoolServer start(int port, File dataFile) throws IOException {
        return new SchoolServer(port, dataFile != null ? dataFile : defaultData());
    }

    public String url() {
        return url;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        SchoolServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, null);
        System.out.println("School server at " + server.url());
        Thread.currentThread().join();
    }

    /** System property sactin.server_data, else stubs/server/data.json from the project or build/app. */
    private static File defaultData() {
        String set = System.getProperty("sactin.server_data");
        if (set != null) return new File(set);
        File here = new File("stubs/server/data.json");
        return here.exists() ? here : new File("../../stubs/server/data.json");
    }

    // ---- API

    private void routes() {
        // Homework
        post("homework/share", r -> {
            teacher(r);
            JsonObject hw = need("homeworks", r.i("homework_id"));
            JsonObject div = need("divisions", r.i("division_id"));
            if (r.p.containsKey("class_id") && r.i("class_id") != i(div, "class_id"))
                throw new Fail(400, "That division is not in that class");
            int subject = i(need("subjects", r.i("subject_id")), "id");
            String to = className(div);
            boolean there = rows("homeworks").anyMatch(h -> i(h, "division_id") == i(div, "id") && i(h, "subject_id") == subject
                    && Objects.equals(s(h, "homework_date"), s(hw, "homework_date"))
                    && Objects.equals(s(h, "homework_description"), s(hw, "homework_description")));
            if (there) return obj("success", false, "message", "Already shared to " + to);
            JsonObject copy = hw.deepCopy();
            copy.addProperty("id", nextId("homeworks"));
            copy.addProperty("division_id", i(div, "id"));
            copy.addProperty("subject_id", subject);
            copy.addProperty("created_by", id(r.user));
            copy.add("views", new JsonArray());
            db.getAsJsonArray("homeworks").add(copy);
            return obj("success", true, "message", "Homework shared to " + to);
        });
        get("teacher/subjects", r -> obj("data", list(rows("teacher_subjects").filter(t -> i(t, "user_id") == id(r.user)).map(t ->
                withClass(obj("id", i(t, "subject_id"), "subject_name", s(need("subjects", i(t, "subject_id")), "subject_name")), i(t, "division_id"))))));
        post("homework/delete", r -> {
            teacher(r);
            JsonObject hw = need("homeworks", r.i("homework_id"));
            db.getAsJsonArray("homeworks").remove(hw);
            removeIf("homework_answers", a -> i(a, "homework_id") == id(hw));
            return obj("success", true, "message", "Homework deleted");
        });
        post("homework/viewed", r -> {
            JsonObject hw = need("homeworks", r.i("homework_id"));
            JsonObject st = ownStudent(r, r.i("student_id"));
            JsonArray views = hw.getAsJsonArray("views");
            if (!views.contains(st.get("id"))) views.add(id(st));
            return obj("success", true);
        });
        get("homework/views", r -> obj("data", list(stream(need("homeworks", r.i("homework_id")).getAsJsonArray("views"))
                .map(v -> student(need("students", v.getAsInt()))))));
        get("homework/answers", r -> {
            int hw = id(need("homeworks", r.i("homework_id")));
            return obj("data", list(rows("homework_answers").filter(a -> i(a, "homework_id") == hw).map(a -> {
                JsonObject o = copy(a, "id", "answer_description", "answer_attachment", "created_at");
                o.add("student", student(need("students", i(a, "student_id"))));
                return o;
            })));
        });
        post("homework/update", r -> {
            teacher(r);
            JsonObject hw = need("homeworks", r.i("id"));
            LocalDate from, to;
            try {
                from = LocalDate.parse(r.s("homework_date"));
                to = LocalDate.parse(r.s("homework_submit_date"));
            } catch (Exception e) {
                return obj("success", false, "message", "Dates must be yyyy-MM-dd");
            }
            if (to.isBefore(from)) return obj("success", false, "message", "The submission date is before the homework date");
            if (r.s("homework_description").isBlank()) return obj("success", false, "message", "Please enter a description");
            hw.addProperty("homework_date", from.toString());
            hw.addProperty("homework_submit_date", to.toString());
            hw.addProperty("homework_description", r.s("homework_description"));
            return obj("success", true, "message", "Homework updated");
        });

        // Attendance
        get("attendance/types", r -> obj("data", list(rows("attendance_types").map(t -> copy(t, "id", "attendance_type", "attendance_type_code")))));
        get("attendance/monthly", r -> {
            int month = r.i("month"), year = r.i("year");
            if (month < 1 || month > 12) throw new Fail(400, "Bad month");
            // "calender" asks for the day records of the month; no other view is served.
            if (!"calender".equals(r.p.get("type"))) throw new Fail(400, "Unknown view type");
            int student = id(ownStudent(r, r.i("student_id")));
            String prefix = String.format("%04d-%02d-", year, month);
            return obj("data", list(rows("attendance").filter(a -> i(a, "student_id") == student && s(a, "date").startsWith(prefix))
                    .sorted(Comparator.comparing(a -> s(a, "date"))).map(a -> {
                        JsonObject type = need("attendance_types", i(a, "type_id"));
                        return obj("attendance_date", s(a, "date"), "attendance_type", s(type, "attendance_type"),
                                "attendance_type_code", s(type, "attendance_type_code"), "remarks", s(a, "remarks"));
                    })));
        });
        get("attendance/hourly_report", r -> {
            String from, to;
            try {
                from = LocalDate.parse(r.s("from_date")).toString();
                to = LocalDate.parse(r.s("to_date")).toString();
            } catch (Exception e) {
                throw new Fail(400, "Dates must be yyyy-MM-dd");
            }
            Integer cls = r.opt("class_id"), div = r.opt("division_id"), stu = r.opt("student_id"), subject = r.opt("subject_id");
            Set<Integer> mine = children(r.user);
            // Each period in the range whose attendance was taken counts once for its division's
            // students: present (1, or 4 camera off), late (3), else absent (2 or no mark).
            List<JsonObject> periods = rows("schedules").filter(sc -> i(sc, "int_attendance_status") == 2
                    && s(sc, "date").compareTo(from) >= 0 && s(sc, "date").compareTo(to) <= 0
                    && (subject == null || i(sc, "subject_id") == subject)).collect(Collectors.toList());
            return obj("data", list(rows("students").filter(st -> (stu == null || id(st) == stu)
                    && (div == null || i(st, "division_id") == div)
                    && (cls == null || i(need("divisions", i(st, "division_id")), "class_id") == cls)
                    && (role(r.user) != PARENT || mine.contains(id(st)))).map(st -> {
                int present = 0, late = 0, absent = 0;
                for (JsonObject sc : periods) {
                    if (i(sc, "division_id") != i(st, "division_id")) continue;
                    int type = stream(sc.getAsJsonArray("marks")).map(JsonElement::getAsJsonObject)
                            .filter(mk -> i(mk, "student_id") == id(st)).mapToInt(mk -> i(mk, "type")).reduce((a, b) -> b).orElse(2);
                    if (type == 1 || type == 4) present++;
                    else if (type == 3) late++;
                    else absent++;
                }
                return obj("roll_number", s(st, "roll_number"), "student_name", s(st, "student_name"), "present", present,
                        "absent", absent, "late", late, "total_attendance", present + absent + late);
            }).filter(o -> o.get("total_attendance").getAsInt() > 0)));
        });
        get("parent/children", r -> obj("data", list(rows("students").filter(st -> children(r.user).contains(id(st))).map(this::student))));

        // Notices
        get("classes/complete", r -> obj("data", list(rows("divisions").map(d -> withClass(obj("id", id(d)), id(d))))));
        post("notice/create", r -> {
            if (role(r.user) == PARENT) throw new Fail(403, "Parents cannot send notices");
            String title = r.s("title").trim(), level = r.s("permission_level"), recipients = r.s("recipients");
            if (title.isEmpty()) return obj("success", false, "message", "Please enter a title");
            LocalDate date;
            LocalTime time;
            JsonArray links;
            try {
                date = LocalDate.parse(r.s("date"), DateTimeFormatter.ofPattern("dd/MM/yyyy"));
                time = r.s("time").isEmpty() ? LocalTime.now().withNano(0) : LocalTime.parse(r.s("time"));
                links = r.s("attachment_link").isEmpty() ? new JsonArray() : JsonParser.parseString(r.s("attachment_link")).getAsJsonArray();
            } catch (Exception e) {
                return obj("success", false, "message", "Bad date, time or attachment list");
            }
            List<Integer> ids = Arrays.stream(recipients.split(",")).filter(x -> !x.isBlank()).map(x -> Integer.parseInt(x.trim())).collect(Collectors.toList());
            if (ids.isEmpty()) return obj("success", false, "message", "Choose at least one recipient");
            for (int x : ids) {
                boolean known = "1".equals(level) ? (x == PARENT || x == TEACHER || x == STAFF) : "2".equals(level) && find("divisions", x) != null;
                if (!known) return obj("success", false, "message", "Unknown recipient " + x + " for permission level " + level);
            }
            String now = LocalDateTime.now().format(STAMP);
            db.getAsJsonArray("notices").add(obj("id", nextId("notices"), "title", title, "description", r.s("description"),
                    "datetime", date.atTime(time).format(STAMP), "created_at", now, "updated_at", now, "attachment_link", links.toString(),
                    "permission_level", level, "recipients", recipients, "created_by", String.valueOf(id(r.user))));
            return obj("success", true, "message", "Notice created");
        });
        get("notice/list", r -> {
            // The notices the user sent; the principal sees the whole school's.
            JsonArray list = notices(n -> isPrincipal(r.user) || s(n, "created_by").equals(String.valueOf(id(r.user))));
            return list.isEmpty() ? obj("status", 0, "msg", "No notices yet", "list", list) : obj("status", 1, "msg", "", "list", list);
        });
        get("notice/notifications", r -> {
            // Sent to the user's role (level 1, e.g. "5,3,"), or to the division of one of a
            // parent's children (level 2, e.g. ",1,2,").
            Set<Integer> divisions = children(r.user).stream().map(c -> i(need("students", c), "division_id")).collect(Collectors.toSet());
            return obj("status", "success", "notice", obj("data", notices(n -> Arrays.stream(s(n, "recipients").split(",")).filter(x -> !x.isBlank())
                    .map(Integer::parseInt).anyMatch(x -> "1".equals(s(n, "permission_level")) ? x == role(r.user) : divisions.contains(x)))));
        });

        // Daily schedule
        post("schedule/class_token", r -> {
            JsonObject sc = need("schedules", r.i("schedule_id"));
            if (r.i("user_id") != id(r.user)) throw new Fail(403, "Not your user id");
            if (r.opt("student_id") != null && i(ownStudent(r, r.i("student_id")), "division_id") != i(sc, "division_id"))
                throw new Fail(403, "That student is not in this class");
            // The owner or the principal starts the meeting; others may join once it is started.
            if (owner(r, sc)) sc.addProperty("int_publish_status", 2);
            else if (i(sc, "int_publish_status") != 2) throw new Fail(409, "Meeting not started");
            return obj("success", true, "token", UUID.randomUUID().toString());
        });
        get("schedule/attendance", r -> {
            JsonObject sc = need("schedules", r.i("schedule_id"));
            return obj("student_list", list(rows("students").filter(st -> i(st, "division_id") == i(sc, "division_id")).map(this::student)),
                    "attendance_data", list(stream(sc.getAsJsonArray("marks")).map(JsonElement::getAsJsonObject)
                            .map(mk -> obj("fk_int_student_id", i(mk, "student_id"), "int_attendance_type", i(mk, "type")))));
        });
        post("schedule/attendance/mark", r -> {
            JsonObject sc = need("schedules", r.i("schedule_id"));
            if (!owner(r, sc)) return obj("success", false, "message", "Only the schedule's teacher or the principal marks attendance");
            JsonArray given;
            try {
                given = JsonParser.parseString(r.s("attendance")).getAsJsonArray();
            } catch (Exception e) {
                throw new Fail(400, "attendance must be a JSON array");
            }
            JsonArray marks = sc.getAsJsonArray("marks");
            for (JsonElement e : given) {
                JsonObject g = e.getAsJsonObject();
                JsonObject st = find("students", i(g, "student_id"));
                if (st == null || i(st, "division_id") != i(sc, "division_id"))
                    return obj("success", false, "message", "Student " + i(g, "student_id") + " is not in this class");
                if (i(g, "attendance_type") < 1 || i(g, "attendance_type") > 4) return obj("success", false, "message", "Unknown attendance type");
            }
            for (JsonElement e : given) {
                int st = i(e.getAsJsonObject(), "student_id");
                marks.asList().removeIf(mk -> i(mk.getAsJsonObject(), "student_id") == st);
                marks.add(obj("student_id", st, "type", i(e.getAsJsonObject(), "attendance_type")));
            }
            sc.addProperty("int_attendance_status", 2);
            return obj("success", true, "message", "Attendance saved for " + given.size() + " students");
        });

        // Online exam
        post("online_exam/questions/create", r -> {
            teacher(r);
            int paper = id(need("question_papers", r.i("question_paper_id")));
            int number = r.i("question_number"), type = r.i("answer_type");
            double mark = Double.parseDouble(r.s("mark"));
            if (number < 1 || mark <= 0) throw new Fail(400, "Question number and mark must be positive");
            if (rows("questions").anyMatch(q -> i(q, "question_paper_id") == paper && i(q, "question_number") == number))
                throw new Fail(409, "Question " + number + " exists already");
            if (r.s("online_exam_question").isBlank() && r.s("attachment").isBlank()) throw new Fail(400, "A question needs a text or an image");
            String options = "[]";
            if (type == 1) {
                try {
                    JsonArray o = JsonParser.parseString(r.s("answer_options")).getAsJsonArray();
                    if (o.size() < 2) throw new IllegalArgumentException();
                    options = o.toString();
                } catch (Exception e) {
                    throw new Fail(400, "An objective question needs two or more options");
                }
            } else if (type != 2) throw new Fail(400, "answer_type is 1 or 2");
            db.getAsJsonArray("questions").add(obj("id", nextId("questions"), "question_paper_id", paper, "question_number", number,
                    "online_exam_question", r.s("online_exam_question"), "answer_type", type, "answer_options", options,
                    "attachment", r.s("attachment"), "mark", mark));
            return obj("success", true, "message", "Question created");
        });
        get("online_exam/questions", r -> {
            // With the answer of the user's child (a parent) when there is one.
            int paper = id(need("question_papers", r.i("question_paper_id")));
            Set<Integer> mine = children(r.user);
            return obj("data", list(rows("questions").filter(q -> i(q, "question_paper_id") == paper)
                    .sorted(Comparator.comparingInt(q -> i(q, "question_number"))).map(q -> {
                        JsonObject o = copy(q, "id", "question_number", "online_exam_question", "attachment", "mark", "answer_type", "answer_options");
                        rows("exam_answers").filter(a -> i(a, "question_id") == id(q) && mine.contains(i(a, "student_id"))).findFirst().ifPresent(a -> {
                            o.addProperty("answer_id", id(a));
                            for (String k : List.of("online_exam_answer", "answer_attachemnt", "answer_attachemnt1", "answer_attachemnt2",
                                    "online_exam_answer_status", "online_exam_mark", "remark"))
                                if (a.has(k)) o.add(k, a.get(k));
                        });
                        return o;
                    })));
        });

        // Assessment
        post("assessment/submit", r -> {
            JsonObject as = need("assessments", r.i("assessment_id"));
            JsonObject st = ownStudent(r, r.i("student_id"));
            if (i(st, "division_id") != i(as, "division_id")) throw new Fail(403, "This assessment is not for that student");
            if (r.s("assessment_answer").isBlank()) throw new Fail(400, "No answer sheet");
            if (rows("assessment_answers").anyMatch(a -> i(a, "assessment_id") == id(as) && i(a, "student_id") == id(st)))
                return obj("success", false, "message", "Already Attempted");
            db.getAsJsonArray("assessment_answers").add(obj("id", nextId("assessment_answers"), "assessment_id", id(as), "student_id", id(st),
                    "assessment_answer", r.s("assessment_answer"), "created_at", LocalDateTime.now().format(STAMP)));
            return obj("success", true, "message", "Assessment submitted");
        });
        post("assessment/evaluate", r -> {
            teacher(r);
            JsonObject ans = need("assessment_answers", r.i("answer_id"));
            if (ans.has("float_mark") && !ans.get("float_mark").isJsonNull()) return obj("success", false, "message", "Submitted Already");
            int total = i(need("assessments", i(ans, "assessment_id")), "int_exam_total_mark");
            double mark;
            try {
                mark = Double.parseDouble(r.s("mark"));
            } catch (NumberFormatException e) {
                throw new Fail(400, "Mark is not a number");
            }
            if (mark < 0 || mark > total) throw new Fail(400, "Mark must be between 0 and " + total);
            ans.addProperty("float_mark", mark);
            ans.addProperty("assessment_answer_reply", r.s("assessment_answer_reply").isEmpty() ? null : r.s("assessment_answer_reply"));
            ans.addProperty("assessment_answer_description", r.s("assessment_answer_description"));
            return obj("success", true, "message", "Mark saved");
        });
    }

    private void get(String path, Handler h) {
        routes.put("GET " + path, h);
    }

    private void post(String path, Handler h) {
        routes.put("POST " + path, h);
    }

    // ---- HTTP

    private void exchange(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath().substring(1), method = ex.getRequestMethod();
            if (method.equals("PUT")) {
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                files.put(path, new Blob(type != null ? type : "application/octet-stream", ex.getRequestBody().readAllBytes()));
                send(ex, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Handler h = routes.get(method + " " + path);
            Blob blob = files.get(path);
            if (h == null && blob != null && method.equals("GET")) {
                send(ex, 200, blob.type, blob.bytes);
                return;
            }
            JsonObject out;
            int code = 200;
            try {
                if (h == null) throw new Fail(404, "Not found: " + method + " /" + path);
                Map<String, String> p = form(ex.getRequestURI().getRawQuery());
                if (method.equals("POST")) p.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                JsonObject user = auth == null ? null : rows("users").filter(u -> auth.equals("Bearer " + s(u, "token"))).findFirst().orElse(null);
                if (user == null) throw new Fail(401, "Unauthenticated");
                synchronized (db) {
                    out = h.handle(new Req(user, p));
                }
            } catch (Fail f) {
                code = f.code;
                out = obj("success", false, "message", f.getMessage());
            } catch (RuntimeException e) {
                code = 400;
                out = obj("success", false, "message", "Bad request: " + e);
            }
            send(ex, code, "application/json", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> p = new HashMap<>();
        if (raw == null || raw.isEmpty()) return p;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return p;
    }

    /** A small file of the kind its name says: an image, a one-page PDF, or text. */
    private static Blob generate(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        String type = URLConnection.guessContentTypeFromName(path);
        try {
            if (ext.equals("pdf")) {
                return new Blob("application/pdf", pdf(path));
            }
            if (type != null && type.startsWith("image/")) {
                BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                int[] px = new int[64 * 64];
                Arrays.fill(px, path.hashCode() & 0xFFFFFF);
                img.setRGB(0, 0, 64, 64, px, 0, 64);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (ImageIO.write(img, ext, out)) return new Blob(type, out.toByteArray());
            }
        } catch (IOException ignored) {
        }
        return new Blob(type != null ? type : "application/octet-stream", ("File " + path + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] pdf(String text) {
        String content = "BT /F1 12 Tf 20 100 Td (" + text + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 200] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int k = 0; k < objects.length; k++) {
            offsets[k] = sb.length();
            sb.append(k + 1).append(" 0 obj\n").append(objects[k]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) sb.append(String.format("%010d 00000 n \n", o));
        sb.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---- State

    private Stream<JsonObject> rows(String table) {
        return stream(db.getAsJsonArray(table)).map(JsonElement::getAsJsonObject);
    }

    private JsonObject find(String table, int id) {
        return rows(table).filter(o -> id(o) == id).findFirst().orElse(null);
    }

    private JsonObject need(String table, int id) {
        JsonObject o = find(table, id);
        if (o == null) throw new Fail(404, "No " + table + " with id " + id);
        return o;
    }

    private int nextId(String table) {
        return rows(table).mapToInt(SchoolServer::id).max().orElse(0) + 1;
    }

    private void removeIf(String table, java.util.function.Predicate<JsonObject> test) {
        db.getAsJsonArray(table).asList().removeIf(e -> test.test(e.getAsJsonObject()));
    }

    private JsonArray notices(java.util.function.Predicate<JsonObject> test) {
        return list(rows("notices").filter(test).sorted(Comparator.comparing((JsonObject n) -> s(n, "datetime")).reversed())
                .map(n -> copy(n, "id", "title", "description", "datetime", "created_at", "updated_at", "attachment_link",
                        "permission_level", "recipients", "created_by")));
    }

    /** A student as StudentModel. */
    private JsonObject student(JsonObject st) {
        return withClass(copy(st, "id", "student_name", "photo", "roll_number"), i(st, "division_id"));
    }

    /** Adds class_id, class_name, division_id, division_name of a division. */
    private JsonObject withClass(JsonObject o, int division) {
        JsonObject d = need("divisions", division), c = need("classes", i(d, "class_id"));
        o.addProperty("class_id", id(c));
        o.addProperty("class_name", s(c, "class_name"));
        o.addProperty("division_id", id(d));
        o.addProperty("division_name", s(d, "division_name"));
        return o;
    }

    private String className(JsonObject division) {
        return s(need("classes", i(division, "class_id")), "class_name") + " " + s(division, "division_name");
    }

    private Set<Integer> children(JsonObject user) {
        return rows("students").filter(st -> st.has("parent_id") && i(st, "parent_id") == id(user)).map(SchoolServer::id).collect(Collectors.toSet());
    }

    /** The student, when the user may act for them: a parent only for their own children. */
    private JsonObject ownStudent(Req r, int studentId) {
        JsonObject st = need("students", studentId);
        if (role(r.user) == PARENT && !children(r.user).contains(studentId)) throw new Fail(403, "Not your child");
        return st;
    }

    private static void teacher(Req r) {
        if (role(r.user) != TEACHER) throw new Fail(403, "Teachers only");
    }

    private static boolean owner(Req r, JsonObject schedule) {
        return isPrincipal(r.user) || (role(r.user) == TEACHER && i(schedule, "fk_int_user_id") == id(r.user));
    }

    private static int role(JsonObject user) {
        return i(user, "role");
    }

    private static boolean isPrincipal(JsonObject user) {
        return user.has("is_principal") && user.get("is_principal").getAsBoolean();
    }

    // ---- JSON helpers

    private static int id(JsonObject o) {
        return i(o, "id");
    }

    private static int i(JsonObject o, String key) {
        return o.get(key).getAsInt();
    }

    private static String s(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Stream<JsonElement> stream(JsonArray a) {
        return StreamSupport.stream(a.spliterator(), false);
    }

    private static JsonArray list(Stream<? extends JsonElement> s) {
        JsonArray a = new JsonArray();
        s.forEach(a::add);
        return a;
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < kv.length; k += 2)
            o.add((String) kv[k], kv[k + 1] instanceof JsonElement e ? e : GSON.toJsonTree(kv[k + 1]));
        return o;
    }

    private static JsonObject copy(JsonObject src, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) if (src.has(k)) o.add(k, src.get(k));
        return o;
    }
}
