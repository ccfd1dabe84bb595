package com.peltara.safebrowsingcore.lookoutpcp.internal.networking;

import android.net.TrafficStats;

import com.peltara.commonplatform.Components;
import com.peltara.restclient.LookoutRestClientComponent;
import com.peltara.restclient.LookoutRestClientFactory;
import com.peltara.restclient.LookoutRestException;
import com.peltara.safebrowsingcore.SafeBrowsingException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

/**
 * {@code PcpDnsOverTlsClient} is an implementation class of the {@link NetworkClient} interface
 * which sends DNS queries to the PCP serving tier DNS server over TLS. {@code startConnection}
 * first looks up the serving tier host name from a discovery endpoint and then opens the TLS socket.
 * Both the serving tier host name and serving tier IP are available after {@code startConnection}.
 */
public class PcpDnsOverTlsClient implements NetworkClient
{
    public final LookoutRestClientFactory restClientFactory;
    public final Logger logger = LoggerFactory.getLogger(PcpDnsOverTlsClient.class);
    public BufferedInputStream inputStream;
    public BufferedOutputStream outputStream;
    public SSLSocket socket;
    public final static String PCP_DNS_SERVICE_KEY = "pcp_dns_domain_name";

    public static PcpDnsOverTlsClient instance;

    public final SslSocketFactoryMaker sslSocketFactoryMaker;
    public SSLSocketFactory socketFactory;
    public String hostName;

    // Synchronized because we don't want to end up with 2 copies of this
    public static synchronized PcpDnsOverTlsClient getInstance(SslSocketFactoryMaker sslSocketFactoryMaker)
    {
        if(instance == null)
        {
            instance = new PcpDnsOverTlsClient(Components.from(LookoutRestClientComponent.class).lookoutRestClientFactory(),
                    sslSocketFactoryMaker);
        }
        return instance;
    }

    public PcpDnsOverTlsClient(LookoutRestClientFactory lookoutRestClientFactory, SslSocketFactoryMaker sslSocketFactoryMaker)
    {
        this.restClientFactory = lookoutRestClientFactory;
        this.sslSocketFactoryMaker = sslSocketFactoryMaker;
    }

    @Override
    public byte[] executeQuery(byte[] query) throws SafeBrowsingException, IOException
    {
        //get the packet length
        byte[] packetLength = new byte[2];
        packetLength[0] = (byte) ((query.length >> 8) & 0xFF);
        packetLength[1] = (byte) ((query.length & 0xFF));

        //write it
        outputStream.write(packetLength);

        //write the packet
        outputStream.write(query);
        outputStream.flush();

        //read the 2-byte response length, then exactly that many bytes of response
        DataInputStream answerStream = new DataInputStream(inputStream);
        int lengthHighByte = answerStream.read();

        if(lengthHighByte != -1) {
            byte[] answerAsByteArray = new byte[(lengthHighByte << 8) | answerStream.readUnsignedByte()];
            answerStream.readFully(answerAsByteArray);
            return answerAsByteArray;
        }
        throw new SafeBrowsingException("No bytes were returned by the server");
    }

    @Override
    public synchronized void startConnection() throws LookoutRestException,
            SafeBrowsingException, IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException
    {
        //Create the SocketFactory if it doesn't already exist
        if(socketFactory == null)
        {
            try
            {
                socketFactory = sslSocketFactoryMaker.createSocketFactory();
            } catch (CertificateException e) {
                logger.error("{} Error while creating the PCP socket factory", "[SafeBrowsing.PcpDnsOverTlsClient]");
            }
        }

        //Establish the host name to connect to
        // Discovery call that will return the Name of the PCP DNS endpoint
        this.hostName = this.restClientFactory.getRestClient().getDiscoveryEndpointData(PCP_DNS_SERVICE_KEY).getUrl();

        TrafficStats.setThreadStatsTag(10523222);
        //Create the socket and layer TLS on top, ensure we tag the socket
        socket = (SSLSocket) socketFactory.createSocket();
        InetSocketAddress socketaddr = new InetSocketAddress(this.hostName, 853);
        socket.connect(socketaddr, 1500);
        socket.setSoTimeout(1500);

        try
        {
            SSLSession sslSession = socket.getSession();
            // The certificate must be issued for the serving tier host we connected to
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(this.hostName, sslSession))
            {
                throw new SSLPeerUnverifiedException("Certificate does not match host " + this.hostName);
            }
            // Inspect the negotiated TLS protocol
            sslSession.getProtocol();

            outputStream = new BufferedOutputStream(socket.getOutputStream());
            inputStream = new BufferedInputStream(socket.getInputStream());
        }
        catch (Exception e)
        {
            throw new SafeBrowsingException(String.format("Failure when inspecting TLS session protocol: %s", e.getMessage()));
        }
    }

    @Override
    public String getServingTierHostName()
    {
        return (this.hostName != null) ? this.hostName : "";
    }

    @Override
    public String getServingTierIp()
    {
        if (socket != null)
        {
            InetAddress inetAddress = socket.getInetAddress();
            if (inetAddress != null)
            {
                return inetAddress.getHostAddress();
            }
        }

        return "";
    }

    @Override
    public void stopConnection()
    {
        try {
            if(inputStream != null) inputStream.close();
        } catch (IOException ex) {
            logger.warn("{} Could not close Input stream", "[SafeBrowsing.PcpDnsOverTlsClient]");
        }

        try {
            if(outputStream != null) outputStream.close();
        } catch (IOException ex) {
            logger.warn("{} Could not close output stream", "[SafeBrowsing.PcpDnsOverTlsClient]");
        }

        try
        {
            if(socket != null)
            {
                socket.close();
            }
        } catch (IOException ex){
            logger.warn("{} Could not close client socket", "[SafeBrowsing.PcpDnsOverTlsClient]");
        }
    }
}
