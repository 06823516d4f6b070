/*
 * Declares the password-reset calls for Retrofit: each method posts a JSON body and returns a Call
 * that yields the response as a JsonNode when executed or enqueued. Paths are relative to the
 * Retrofit base URL, and {type} is filled from the type argument.
 */
package com.rs.eservice.mobile.epmandroid;

import com.fasterxml.jackson.databind.JsonNode;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface PayslipBackendServiceInf {

    // Reset password service calls
    @POST("public/api/securityquestion/{type}")
    Call<JsonNode> getSecurityQuestions(@Body JsonNode requestBody, @Path("type") String type);

    /**
     * Same endpoint as getSecurityQuestions; the two calls differ only in the body and type value
     * the caller sends.
     */
    @POST("public/api/securityquestion/{type}")
    Call<JsonNode> validateSecurityQuestions(@Body JsonNode requestBody, @Path("type") String type);

    @POST("public/api/password/{type}")
    Call<JsonNode> resetPasswordByType(@Body JsonNode requestBody, @Path("type") String type);

    /**
     * Unlike the others, this path starts with "api/user" rather than "public/api".
     */
    @POST("api/user/password/save")
    Call<JsonNode> resetPassword(@Body JsonNode requestBody);

    @POST("public/api/password/reset")
    Call<JsonNode> resetPasswordPublic(@Body JsonNode requestBody);

    // Retrieves all available reset password mechanism from server
    @POST("public/api/password/mechanism")
    Call<JsonNode> resetPasswordMechanism(@Body JsonNode requestBody);
}
