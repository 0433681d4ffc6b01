package melrolin.gestaodocumental;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Uploads one file from the app's private directory to the server through ApiRetrofil. Runs
 * synchronously, so it is called from AsyncTask.doInBackground.
 */
public class SubirRetrofil {

    /**
     * Reply of the upload endpoint; only whether the request succeeded is used.
     */
    public static class MyResponse {
    }

    /**
     * Sends getDir(dir)/arquivo as the multipart part "file" and rg as the part "description" to
     * servidorbase() + path. Returns 1 when the server answered with success, otherwise 0.
     */
    public Integer subido(String rg, String arquivo, Context contexto, String dir, String path) {
        try {
            File file = new File(contexto.getDir(dir, Context.MODE_PRIVATE), arquivo);

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(new Gen().servidorbase() + "/")
                    .addConverterFactory(new Converter.Factory() {
                        @Override
                        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
                            if (type != MyResponse.class) {
                                return null;
                            }
                            return new Converter<ResponseBody, MyResponse>() {
                                @Override
                                public MyResponse convert(ResponseBody value) throws IOException {
                                    value.close();
                                    return new MyResponse();
                                }
                            };
                        }
                    })
                    .build();
            ApiRetrofil api = retrofit.create(ApiRetrofil.class);

            RequestBody cuerpo = RequestBody.create(MediaType.parse("application/octet-stream"), file);
            MultipartBody.Part parte = MultipartBody.Part.createFormData("file", file.getName(), cuerpo);
            RequestBody descripcion = RequestBody.create(MediaType.parse("text/plain"), rg);

            Response<MyResponse> respuesta = api.uploadImage(parte, descripcion, new Gen().servidorbase() + path).execute();
            Log.e("SubirRetrofil", file.getName() + " " + respuesta.code());
            return respuesta.isSuccessful() ? 1 : 0;
        } catch (Exception e) {
            Log.e("SubirRetrofil", e.toString());
            return 0;
        }
    }
}
