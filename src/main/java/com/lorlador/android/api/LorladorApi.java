package com.lorlador.android.api;

import com.lorlador.android.datamodels.AuthenticationFields;
import com.lorlador.android.exceptions.NetworkUnavailableExeption;
import com.lorlador.android.exceptions.RequestErrorException;

import java.io.IOException;

/**
 * Base for clients of the server API; a subclass supplies the authentication call, which reports
 * an invalid login by returning false.
 */
public abstract class LorladorApi {

    public LorladorApi() {

    }

    /**
     * Start an authentication session with the server.
     * 
     * @param fields
     *            the authentication fields
     * @return true if valid authentication, false otherwise
     * @throws IOException
     * @throws RequestErrorException
     * @throws NetworkUnavailableExeption
     */
    public abstract boolean authenticate(AuthenticationFields fields) throws IOException,
            NetworkUnavailableExeption, RequestErrorException;


}
