package com.peltara.safebrowsingcore.dotinterop.dao;

import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import org.xbill.DNS.Header;
import org.xbill.DNS.Message;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * Parsed view of one DNS message: its ID, the question name and, when requested, whether an answer
 * resolves to the any-local address.
 */
public final class DnsPacketInfo {


  public static final Logger logger = LoggerFactory.getLogger(DnsPacketInfo.class);
  public final String questionName;
  public final int id;
  public boolean hasLocalAddress = false;

  /**
   * Build DNS Packet information from the packet received
   * @param payload Payload received from client
   * @throws IllegalArgumentException if the payload cannot be parsed as a DNS message
   */
  public DnsPacketInfo(byte[] payload, boolean extractLocalRData) {
    // Parsing happens once here; an IOException from dnsjava becomes an IllegalArgumentException,
    // so callers never handle a checked exception.
    try {
      Message message = new Message(payload);
      Header header = message.getHeader();
      this.id = header.getID();
      if(null != message.getQuestion()) {
        // If a question is present fill 'questionName' and read its type
        this.questionName = message.getQuestion().getName().toString(true);
        message.getQuestion().getType();
      } else {
        // A message without a question gets an empty name, never null.
        this.questionName = "";
      }
      if(extractLocalRData) {
        // Search the answer records for local addresses and set the flag
        List<Record> queryResponse = message.getSection(Section.ANSWER);
        // An absent or empty answer section leaves hasLocalAddress false.
        if(null != queryResponse && queryResponse.size()>0) {
          this.hasLocalAddress = containsLocalAddress(queryResponse);
        }
      }
    } catch (IOException exp) {
      throw new IllegalArgumentException("Unable to parse DNS from payload: "+ exp.getMessage());
    }
  }

  public static boolean containsLocalAddress(List<Record> queryResponse) {
    boolean foundLocalAddress = false;
    for(Record record : queryResponse) {
      if((record.getType() == Type.A)|| (record.getType()==Type.AAAA)) {
        // An A or AAAA record resolving to the any-local address is set as 'Found'
        String resolvedIPAddress = record.rdataToString();
        if (resolvedIPAddress != null && !resolvedIPAddress.isEmpty()) {
          try {
            // The rdata is an IP literal, so getByName parses it without a DNS lookup.
            InetAddress address = InetAddress.getByName(resolvedIPAddress);
            if (address.isAnyLocalAddress()) {
              foundLocalAddress = true;
              return foundLocalAddress;
            }
          } catch (UnknownHostException e) {
            logger.warn("Cannot determine InetAddress from IP address : {} ", resolvedIPAddress);
          }
        }
      }
    }
    return foundLocalAddress;
  }
}
