/*
 * Carries one public date-of-birth string, set by the constructor.
 */
package com.solvonex.animesik.api.request;

import java.io.Serializable;

public class RegisterRequest implements Serializable {

        public String date_of_birth;

        public RegisterRequest(String date_of_birth) {
                this.date_of_birth = date_of_birth;
        }
}
