package com.solvonex.animesik.util;

import android.content.Context;
import android.util.Log;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.UserStateDetails;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;

import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily creates and caches the credentials, S3 client and transfer utility per instance.
 */
public class AwsS3Manager {
    private static final String TAG = "u";

    private AmazonS3Client s3Client;
    private TransferUtility transferUtility;
    private AWSCredentialsProvider credentialsProvider;

    public AwsS3Manager() {
    }

    /**
     * Blocks the calling thread until the init callback reports success or error. An error still
     * counts down, so o() is stored as the provider either way. If interrupted, this returns null
     * and the next call tries again.
     */
    private AWSCredentialsProvider getCredentialsProvider(Context context) {
        if (credentialsProvider == null) {
            final CountDownLatch latch = new CountDownLatch(1);

            // Initialize the AWS Mobile Client
            AWSMobileClient.o().u(context,
                    new Callback<UserStateDetails>() {
                        @Override
                        public void b(UserStateDetails result) {
                            latch.countDown();
                        }

                        @Override
                        public void a(Exception e) {
                            Log.e(TAG, "onError: ", e);
                            latch.countDown();
                        }
                    });

            try {
                latch.await();
                credentialsProvider = AWSMobileClient.o();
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
                JSONObject j1 = configuration.e("S3TransferUtility");
                Region region = Region.f(j1.getString("Region"));

                s3Client = new AmazonS3Client(getCredentialsProvider(context), region);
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
            TransferUtility.Builder transferUtilityBuilder = TransferUtility.d();

            transferUtilityBuilder.c(context);

            transferUtilityBuilder.d(getS3Client(context));

            transferUtilityBuilder.a(new AWSConfiguration(context));

            transferUtility = transferUtilityBuilder.b();
        }
        return transferUtility;
    }

}
