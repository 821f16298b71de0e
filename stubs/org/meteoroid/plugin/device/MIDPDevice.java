/*
 * Stand-in for the phone emulator's device plug-in, which opens connections (J2ME Connector.open).
 * The only connections here are "sms://" message connections. These machines have no messaging
 * or billing service, so every send fails unless a test itself calls setSendAccepted(true).
 */
package org.meteoroid.plugin.device;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.DeviceConnection;
import unnamed.Message;
import unnamed.MessageConnection;
import unnamed.TextMessage;

public final class MIDPDevice {
   private static boolean sendAccepted;
   public static final List<Message> sent = new ArrayList<Message>();

   public static void setSendAccepted(boolean accepted) {
      sendAccepted = accepted;
   }

   public static DeviceConnection a(String url, int mode, boolean timeouts) throws IOException {
      if (!url.startsWith("sms://")) {
         throw new IOException("No connection for " + url);
      }
      return new SmsConnection();
   }

   private static final class SmsConnection implements MessageConnection {
      private boolean closed;

      public void send(Message message) throws InterruptedIOException {
         if (this.closed || !sendAccepted) {
            throw new InterruptedIOException("Message not sent: no messaging service");
         }
         sent.add(message);
      }

      public Message newMessage(String type) {
         if (TEXT_MESSAGE.equals(type)) {
            return new TextMessage() {
               private String text;

               public String getText() {
                  return this.text;
               }

               public void setText(String text) {
                  this.text = text;
               }
            };
         }
         throw new IllegalArgumentException("Unknown message type " + type);
      }

      public void close() {
         this.closed = true;
      }
   }
}
