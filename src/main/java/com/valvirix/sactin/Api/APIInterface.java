/*
 * Declares the school server's endpoints for homework, attendance, notices, daily schedules,
 * online exams and assessments, with the nested Model classes their JSON answers are read into. A
 * Retrofit made by APIClient turns each method into a Call whose relative path is appended to
 * APIClient.BASE_URL, with the signed-in user's bearer token added and its callback run on the
 * main thread. Form fields and query keys go out under the exact names written here. The Model
 * classes carry no name annotations, so each public field name must equal the server's JSON key.
 */
package com.valvirix.sactin.Api;

import com.valvirix.sactin.Attendance.AttendanceResultModel;
import com.valvirix.sactin.Attendance.AttendanceTypeModel;
import com.valvirix.sactin.Dailyschedule.Reports.DailyScheduleReportModel;
import com.valvirix.sactin.Homework.HomeworkAnswerModel;
import com.valvirix.sactin.Homework.SubjectModel;
import com.valvirix.sactin.NoticeNew.NewNoticeResponse;
import com.valvirix.sactin.NoticeNew.NotificationNewList;
import com.valvirix.sactin.OnlineExam.QuestionModel;
import com.valvirix.sactin.Student.ClassModel;
import com.valvirix.sactin.Student.StudentModel;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The school server's API. Reads are GETs with query parameters, writes are form POSTs; a null
 * Integer argument is left out of the request.
 */
public interface APIInterface {

    /**
     * Only class_id and division_id are boxed, so only they can be dropped; homework_id and
     * subject_id are primitive ints and go into the form every time, even as 0.
     */
    @FormUrlEncoded
    @POST("homework/share")
    Call<Model.shareHomework> shareHomework(@Field("homework_id") int homework_id,
                                            @Field("class_id") Integer class_id,
                                            @Field("division_id") Integer division_id,
                                            @Field("subject_id") int subject_id);

    /**
     * The request carries no parameters; the only thing it sends about the user is the bearer
     * token header APIClient's client adds, so the list can depend on nothing else the app sends.
     */
    @GET("teacher/subjects")
    Call<Model.TeacherSubjectResult> getTeacherSubjectList();

    /**
     * The single homework id is the whole form; success and message in the reply tell the caller
     * how the delete went.
     */
    @FormUrlEncoded
    @POST("homework/delete")
    Call<Model.DeleteHomeWorkResult> deleteHomework(@Field("homework_id") int homework_id);

    /**
     * Both ids are primitive ints, so both are always in the form, even when 0.
     */
    @FormUrlEncoded
    @POST("homework/viewed")
    Call<Model.HomeworkViewedResult> setHomeworkViewed(@Field("homework_id") int homework_id,
                                                       @Field("student_id") int student_id);

    /**
     * The answer is a list of StudentModel rows in data, the same row type getChildren returns.
     */
    @GET("homework/views")
    Call<Model.HomeworkViewsResult> getHomeworkViews(@Query("homework_id") int homework_id);

    @GET("homework/answers")
    Call<Model.HomeworkAnswersResult> getHomeworkAnswers(@Query("homework_id") int homework_id);

    /**
     * This call names the homework by the form field "id", not "homework_id" as the other homework
     * calls do; a null date or description String is left out of the form rather than sent empty.
     */
    @FormUrlEncoded
    @POST("homework/update")
    Call<Model.UpdateHomeworkResult> updateHomework(@Field("id") int id,
                                                    @Field("homework_date") String homework_date,
                                                    @Field("homework_submit_date") String homework_submit_date,
                                                    @Field("homework_description") String homework_description);

    // Homework screens

    @GET("attendance/types")
    Call<Model.AttendanceTypeResult> getAttendanceType();

    /** month is "1".."12"; type names the view asking, e.g. "calender". */
    @GET("attendance/monthly")
    Call<Model.MonthlyAttendanceResult> getMonthlyAttendance(@Query("month") String month,
                                                             @Query("year") String year,
                                                             @Query("student_id") int student_id,
                                                             @Query("type") String type);

    /** Per-student hourly attendance between two "yyyy-MM-dd" dates. */
    @GET("attendance/hourly_report")
    Call<Model.GetHourlyAttendanceResult> getHourlyAttendanceReport(@Query("from_date") String from_date,
                                                                    @Query("to_date") String to_date,
                                                                    @Query("class_id") Integer class_id,
                                                                    @Query("division_id") Integer division_id,
                                                                    @Query("student_id") Integer student_id,
                                                                    @Query("subject_id") Integer subject_id);

    /**
     * Sends no parameters, like getTeacherSubjectList; the children listed can differ between
     * users only through the bearer token on the request.
     */
    @GET("parent/children")
    Call<Model.ParentStudentListResult> getChildren();

    @GET("classes/complete")
    Call<Model.GetClassDivisionResult> getCompleteClasses();

    /**
     * date is "dd/MM/yyyy"; attachment_link a JSON array of URLs; permission_level "1" for
     * role-wise ("5,3,15," role codes) or "2" for class-wise (",id,id," class-division ids).
     */
    @FormUrlEncoded
    @POST("notice/create")
    Call<Model.CreateNewNotice> createNewNotice(@Field("title") String title,
                                                @Field("description") String description,
                                                @Field("date") String date,
                                                @Field("time") String time,
                                                @Field("attachment_link") String attachment_link,
                                                @Field("permission_level") String permission_level,
                                                @Field("recipients") String recipients);

    /**
     * These two answers are read straight into NewNoticeResponse and NotificationNewList rather
     * than a Model class, so those classes define the JSON shape the server must send.
     */
    @GET("notice/list")
    Call<NewNoticeResponse> getNoticeNew();

    @GET("notice/notifications")
    Call<NotificationNewList> getNotifictaionsNew();

    // Notice screens

    @FormUrlEncoded
    @POST("schedule/class_token")
    Call<Model.GenerateClassTokenResult> generateClassToken(@Field("student_id") Integer student_id,
                                                            @Field("user_id") int user_id,
                                                            @Field("schedule_id") int schedule_id);

    /**
     * schedule_id is a query here but a form field in MarkDailyAttendance; the answer holds the
     * students and their saved marks as two separate arrays, student_list and attendance_data.
     */
    @GET("schedule/attendance")
    Call<Model.GetHourAttendanceResult> getDailyAttendance(@Query("schedule_id") int schedule_id);

    /** attendance is a JSON array like [{"student_id":7,"attendance_type":1}]. */
    @FormUrlEncoded
    @POST("schedule/attendance/mark")
    Call<Model.MarkDailyAttendanceResult> MarkDailyAttendance(@Field("attendance") String attendance,
                                                              @Field("schedule_id") int schedule_id);

    // Daily schedule screens

    /** answer_type is 1 for objective, 2 for descriptive; answer_options a JSON array or "". */
    @FormUrlEncoded
    @POST("online_exam/questions/create")
    Call<Model.CreateQuestionResult> createQuestion(@Field("question_paper_id") int question_paper_id,
                                                    @Field("question_number") int question_number,
                                                    @Field("online_exam_question") String online_exam_question,
                                                    @Field("answer_type") int answer_type,
                                                    @Field("answer_options") String answer_options,
                                                    @Field("attachment") String attachment,
                                                    @Field("mark") double mark);

    @GET("online_exam/questions")
    Call<Model.QuestionListResult> getQuestions(@Query("question_paper_id") int question_paper_id);

    /**
     * assessment_answer goes as one string; AssessmentAnswerModel reads a field of the same name,
     * documented there as the answer sheet URL.
     */
    @FormUrlEncoded
    @POST("assessment/submit")
    Call<Model.SubmitAssessment> submitAssessment(@Field("assessment_id") int assessment_id,
                                                  @Field("student_id") int student_id,
                                                  @Field("assessment_answer") String assessment_answer);

    /**
     * mark is sent as a String, unlike createQuestion's double, so the caller decides how it is
     * written, e.g. "7.5"; reply and description are Strings that drop out of the form when null.
     */
    @FormUrlEncoded
    @POST("assessment/evaluate")
    Call<Model.EvaluateAssessmentResult> evaluateAssessment(@Field("answer_id") int answer_id,
                                                            @Field("mark") String mark,
                                                            @Field("assessment_answer_reply") String assessment_answer_reply,
                                                            @Field("assessment_answer_description") String assessment_answer_description);

    // Online exam and assessment screens

    /** Response bodies, filled by Gson. */
    class Model {

        /**
         * Gson sets only the fields whose keys appear in the JSON, so a reply without "success"
         * reads as false and one without "message" leaves it null; the same holds for every result
         * class here.
         */
        public static class shareHomework {
            public boolean success;
            public String message;
        }

        public static class TeacherSubjectResult {
            public ArrayList<SubjectModel> data;
        }

        public static class DeleteHomeWorkResult {
            public boolean success;
            public String message;
        }

        public static class HomeworkViewedResult {
            public boolean success;
        }

        public static class HomeworkViewsResult {
            public ArrayList<StudentModel> data;
        }

        public static class HomeworkAnswersResult {
            public ArrayList<HomeworkAnswerModel> data;
        }

        public static class UpdateHomeworkResult {
            public boolean success;
            public String message;
        }

        // Homework results

        public static class AttendanceTypeResult {
            public ArrayList<AttendanceTypeModel> data;
        }

        public static class MonthlyAttendanceResult {
            /**
             * Each row's attendance_date is a "yyyy-MM-dd" string, the key format CalendarAdapter
             * looks days up by and the date RemarksAdapter reformats as "dd MMM, yyyy".
             */
            public ArrayList<AttendanceResultModel> data;
        }

        public static class GetHourlyAttendanceResult {
            public ArrayList<DailyScheduleReportModel> data;
        }

        public static class ParentStudentListResult {
            public ArrayList<StudentModel> data;
        }

        /** One row per class-division pair. */
        public static class GetClassDivisionResult {
            public ArrayList<ClassModel> data;
        }

        public static class CreateNewNotice {
            public boolean success;
            public String message;
        }

        // Notice results

        public static class GenerateClassTokenResult {
            public boolean success;
            /**
             * Read as a plain String; null when the answer has no "token" key.
             */
            public String token;
        }

        /**
         * The two arrays come side by side with no nesting, so any link between a student and a
         * mark goes through DailyAttendanceData.fk_int_student_id.
         */
        public static class GetHourAttendanceResult {
            public ArrayList<StudentModel> student_list;
            public ArrayList<DailyAttendanceData> attendance_data;
        }

        /** A student's mark for one schedule: 1 present, 2 absent, 3 late, 4 present with cam off. */
        public static class DailyAttendanceData {
            /**
             * Field names keep the server's column-style keys because Gson matches them letter for
             * letter; renaming them would leave both at 0.
             */
            public int fk_int_student_id;
            public int int_attendance_type;
        }

        public static class MarkDailyAttendanceResult {
            public boolean success;
            public String message;
        }

        // Daily schedule results

        public static class CreateQuestionResult {
            public boolean success;
            public String message;
        }

        public static class QuestionListResult {
            public ArrayList<QuestionModel> data;
        }

        public static class SubmitAssessment {
            public boolean success;
            public String message;
        }

        public static class EvaluateAssessmentResult {
            public boolean success;
            public String message;
        }

        // Online exam and assessment results
    }
}
