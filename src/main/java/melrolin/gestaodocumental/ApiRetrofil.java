/*
 * Retrofit service contract with a single multipart POST: it sends one file part plus a
 * "description" text part to a URL supplied on each call, yielding SubirRetrofil.MyResponse.
 */
package melrolin.gestaodocumental;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Url;

public interface ApiRetrofil {
    @Multipart
    @POST
    Call<SubirRetrofil.MyResponse>uploadImage(@Part MultipartBody.Part file,
                                              @Part("description") RequestBody decription,
                                              @Url String url);
}
