/*
 * Declares the backend's endpoints for Retrofit, which ApiClient turns into one implementation
 * whose relative paths resolve under its base URL. Every method returns Call<JSONObject>, so
 * JsonObjectConverterFactory writes JSONObject request bodies as application/json and parses each
 * reply into a JSONObject, the type Api.call takes. Most endpoints POST a JSON body; a few send
 * GET or DELETE query parameters, and two upload a multipart part. A 2xx reply can still be a
 * failure: Api.isRejected treats "status": false or "error": true as a rejection.
 */
package com.privevex.qruitend.network;

import java.util.Map;

import okhttp3.MultipartBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * Each method only builds an unstarted Call; nothing is sent until it is enqueued or executed, and
 * a Retrofit Call can run only once.
 */
public interface LaravelApi {
    @POST("user_login.php") Call<JSONObject> login(@Body JSONObject body);
    @POST("counts.php") Call<JSONObject> counts(@Body JSONObject body);
    @POST("list_employees.php") Call<JSONObject> employees(@Body JSONObject body);
    @POST("employee.php") Call<JSONObject> employee(@Body JSONObject body);
    @POST("profile_update.php") Call<JSONObject> updateProfile(@Body JSONObject body);
    @POST("update_fcm_token.php") Call<JSONObject> updateFcmToken(@Body JSONObject body);
    @POST("attendance_days.php") Call<JSONObject> attendanceDays(@Body JSONObject body);
    @POST("add_event.php") Call<JSONObject> addEvent(@Body JSONObject body);
    @POST("add_leave.php") Call<JSONObject> addLeave(@Body JSONObject body);
    @POST("add_event_membership.php") Call<JSONObject> addMembership(@Body JSONObject body);
    @POST("add_missed_shift.php") Call<JSONObject> addMissedShift(@Body JSONObject body);
    @POST("add_payroll.php") Call<JSONObject> addPayroll(@Body JSONObject body);
    /**
     * Method names and paths do not always match, as here where addPost posts to
     * add_evm_notification.php, so look an endpoint up by its path string.
     */
    @POST("add_evm_notification.php") Call<JSONObject> addPost(@Body JSONObject body);
    @POST("approve_shift_unlock.php") Call<JSONObject> approveShiftUnlock(@Body JSONObject body);
    @POST("business_card_list.php") Call<JSONObject> businessCards(@Body JSONObject body);
    /**
     * Each map entry becomes a query parameter; for example {"uid": "5"} gives
     * calculate_payroll.php?uid=5, and Retrofit rejects null keys or values.
     */
    @GET("calculate_payroll.php") Call<JSONObject> calculatePayroll(@QueryMap Map<String, String> params);
    @POST("change_password.php") Call<JSONObject> changePassword(@Body JSONObject body);
    @POST("delete_item.php") Call<JSONObject> deleteItem(@Body JSONObject body);
    /**
     * Sends no body; deleteLeave(7) requests delete_leave.php?leaveId=7.
     */
    @DELETE("delete_leave.php") Call<JSONObject> deleteLeave(@Query("leaveId") int leaveId);
    @POST("edit_note.php") Call<JSONObject> editNote(@Body JSONObject body);
    @POST("edit_post.php") Call<JSONObject> editPost(@Body JSONObject body);
    @POST("list_evm_notifications.php") Call<JSONObject> eventNotifications(@Body JSONObject body);
    @POST("req_by_event.php") Call<JSONObject> eventRequirements(@Body JSONObject body);
    @POST("forgot_password.php") Call<JSONObject> forgotPassword(@Body JSONObject body);
    @POST("last_payroll.php") Call<JSONObject> lastPayroll(@Body JSONObject body);
    /**
     * A GET with no parameters, so the request carries no body and no query.
     */
    @GET("list_leave_type.php") Call<JSONObject> leaveTypes();
    /**
     * leaves(3, 12) requests list_leave.php?uid=3&eventId=12.
     */
    @GET("list_leave.php") Call<JSONObject> leaves(@Query("uid") int uid, @Query("eventId") int eventId);
    @POST("list_shift_unlocks.php") Call<JSONObject> listShiftUnlocks(@Body JSONObject body);
    @POST("user_logout.php") Call<JSONObject> logout(@Body JSONObject body);
    @POST("list_my_events_join.php") Call<JSONObject> myEventJoins(@Body JSONObject body);
    @POST("list_my_events.php") Call<JSONObject> myEvents(@Body JSONObject body);
    @POST("list_my_joined.php") Call<JSONObject> myJoined(@Body JSONObject body);
    @POST("list_my_members.php") Call<JSONObject> myMembers(@Body JSONObject body);
    @POST("list_event_membership.php") Call<JSONObject> myMemberships(@Body JSONObject body);
    @POST("list_my_posts.php") Call<JSONObject> myPosts(@Body JSONObject body);
    @POST("list_notifications.php") Call<JSONObject> notifications(@Body JSONObject body);
    @POST("payroll_settings.php") Call<JSONObject> payrollSettings(@Body JSONObject body);
    @POST("qr_location.php") Call<JSONObject> qrLocation(@Body JSONObject body);
    @POST("read_notifications.php") Call<JSONObject> readNotifications(@Body JSONObject body);
    @POST("user_register.php") Call<JSONObject> register(@Body JSONObject body);
    @POST("reject_shift_request.php") Call<JSONObject> rejectShiftRequest(@Body JSONObject body);
    @POST("remove_scan_passcode.php") Call<JSONObject> removeScanPasscode(@Body JSONObject body);
    @POST("request_shift_unlock.php") Call<JSONObject> requestShiftUnlock(@Body JSONObject body);
    @POST("reset_scan_passcode.php") Call<JSONObject> resetScanPasscode(@Body JSONObject body);
    @POST("save_salary_details.php") Call<JSONObject> saveSalaryDetails(@Body JSONObject body);
    @POST("list_scan_events.php") Call<JSONObject> scanEvents(@Body JSONObject body);
    @POST("scan_passcode_status.php") Call<JSONObject> scanPasscodeStatus(@Body JSONObject body);
    @POST("qr_scanned.php") Call<JSONObject> scanQr(@Body JSONObject body);
    @POST("set_employee_password.php") Call<JSONObject> setEmployeePassword(@Body JSONObject body);
    @POST("set_scan_passcode.php") Call<JSONObject> setScanPasscode(@Body JSONObject body);
    @POST("shift_state.php") Call<JSONObject> shiftState(@Body JSONObject body);
    @POST("shift_status.php") Call<JSONObject> shiftStatus(@Body JSONObject body);
    @POST("unread_notifications.php") Call<JSONObject> unreadNotifications(@Body JSONObject body);
    @POST("update_biometric.php") Call<JSONObject> updateBiometric(@Body JSONObject body);
    @POST("business_card_update.php") Call<JSONObject> updateBusinessCard(@Body JSONObject body);
    @POST("update_counts.php") Call<JSONObject> updateCounts(@Body JSONObject body);
    @POST("update_employee.php") Call<JSONObject> updateEmployee(@Body JSONObject body);
    @POST("update_payroll_settings.php") Call<JSONObject> updatePayrollSettings(@Body JSONObject body);
    @POST("update_qr_location.php") Call<JSONObject> updateQrLocation(@Body JSONObject body);
    /**
     * The part is the one built by Api.jpegPart, so its field name and file name come from the
     * caller, and no JSON converter touches it.
     */
    @Multipart @POST("bc_logo_update.php") Call<JSONObject> uploadBusinessCardLogo(@Part MultipartBody.Part part);
    /**
     * Same multipart form as the logo upload; the field name passed to jpegPart has to be the one
     * this endpoint reads.
     */
    @Multipart @POST("profile_photo_update.php") Call<JSONObject> uploadProfilePhoto(@Part MultipartBody.Part part);
    @POST("verfiry_person.php") Call<JSONObject> verifyPerson(@Body JSONObject body);
    @POST("verify_scan_passcode.php") Call<JSONObject> verifyScanPasscode(@Body JSONObject body);
}
