/*
 * Stand-in for the cloud reputation look-up's reply (the company's cloud service cannot be had):
 * HTTP status, error text, one answer block per asked block, and the bytes exchanged.
 */
package nimbus;

public final class NimbusResponse {
    public int statusCode;
    public String errorMessage;
    public byte[][] blocks;
    public int bytesSent;
    public int bytesReceived;
}
