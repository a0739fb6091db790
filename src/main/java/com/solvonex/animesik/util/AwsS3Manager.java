package com.solvonex.animesik.util;

import android.content.Context;
import android.util.Log;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.UserStateDetails;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily creates and caches the credentials, S3 client and transfer utility per instance.
 */
public class AwsS3Manager {
    private static final String TAG = "u";
    /** S3 endpoint uploads go to (path-style); unset means the region's AWS endpoint. */
    public static final String UPLOAD_URL_PROPERTY = "animesik.media.upload";
    /** Public base URL that uploaded objects are served from; the object key is appended. */
    public static final String MEDIA_URL_PROPERTY = "animesik.media.url";

    public static String getMediaUrl() {
        return System.getProperty(MEDIA_URL_PROPERTY, "https://media.example/");
    }

    private AmazonS3Client s3Client;
    private TransferUtility transferUtility;
    private AWSCredentialsProvider credentialsProvider;

    public AwsS3Manager() {
    }

    /**
     * Blocks the calling thread until the init callback reports success or error. An error still
     * counts down, so getInstance() is stored as the provider either way. If interrupted, this returns null
     * and the next call tries again.
     */
    private AWSCredentialsProvider getCredentialsProvider(Context context) {
        if (credentialsProvider == null) {
            final CountDownLatch latch = new CountDownLatch(1);

            // Initialize the AWS Mobile Client
            AWSMobileClient.getInstance().initialize(context,
                    new Callback<UserStateDetails>() {
                        @Override
                        public void onResult(UserStateDetails result) {
                            latch.countDown();
                        }

                        @Override
                        public void onError(Exception e) {
                            Log.e(TAG, "onError: ", e);
                            latch.countDown();
                        }
                    });

            try {
                latch.await();
                credentialsProvider = AWSMobileClient.getInstance();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


        return credentialsProvider;
    }

    public AmazonS3Client getS3Client(Context context) {


        if (s3Client == null) {
            try {

                // The region name comes from the "Region" entry of the S3TransferUtility section.
                // A JSON error leaves s3Client null, so the next call tries again.
                AWSConfiguration configuration = new AWSConfiguration(context);
                JSONObject transferUtilityConfig = configuration.optJsonObject("S3TransferUtility");
                Region region = Region.getRegion(transferUtilityConfig.getString("Region"));

                String uploadUrl = System.getProperty(UPLOAD_URL_PROPERTY);
                if (uploadUrl == null) {
                    s3Client = new AmazonS3Client(getCredentialsProvider(context), region);
                } else {
                    // A local S3-compatible store: unsigned requests, bucket in the path.
                    s3Client = new AmazonS3Client(new AnonymousAWSCredentials(), region);
                    pointAtUploadUrl();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return s3Client;
    }

    /**
     * Built once from the context, the S3 client above and a fresh configuration. Later calls
     * return the same instance.
     */
    public TransferUtility getTransferUtility(Context context) {
        if (transferUtility == null) {
            TransferUtility.Builder transferUtilityBuilder = TransferUtility.builder();

            transferUtilityBuilder.context(context);

            transferUtilityBuilder.s3Client(getS3Client(context));

            transferUtilityBuilder.awsConfiguration(new AWSConfiguration(context));

            transferUtility = transferUtilityBuilder.build();
            // build() sets the region from the configuration, which resets the endpoint.
            pointAtUploadUrl();
        }
        return transferUtility;
    }

    private void pointAtUploadUrl() {
        String uploadUrl = System.getProperty(UPLOAD_URL_PROPERTY);
        if (uploadUrl != null && s3Client != null) {
            s3Client.setEndpoint(uploadUrl);
            s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
    }

}
