package Cydemex.Notify.Request;

import Cydemex.Notify.Enums.RequestHandshake;

/**
 * Thrown when the service answers a request with a failed handshake, which the catcher can read.
 */
public class RequestException extends Exception
{
    private RequestHandshake _requestHandShake;

    public RequestException(String message, RequestHandshake handShake)
    {
        super(message);
        this._requestHandShake = handShake;
    }

    public RequestHandshake getRequestHandShake()
    {
        return this._requestHandShake;
    }
}
