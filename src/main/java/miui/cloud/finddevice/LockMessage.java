/*
 * Holds a prompt string and a phone string, copies them from another instance, moves them through
 * a Parcel, and formats them for debug output.
 */
package miui.cloud.finddevice;

import android.os.Parcel;

public class LockMessage {
   public String phone;
   public String prompt;

   public LockMessage() {
   }

   public LockMessage(String prompt, String phone) {
      this.prompt = prompt;
      this.phone = phone;
   }

   /**
    * Accepts null and returns NULL instead of throwing.
    */
   public static String getDebugString(LockMessage message) {
      return message == null ? "NULL" : message.toDebugString();
   }

   private String toDebugString() {
      StringBuilder builder = new StringBuilder();
      builder.append("LockMessage{prompt='");
      builder.append(this.prompt);
      builder.append('\'');
      builder.append(", phone='");
      builder.append(this.phone);
      builder.append('\'');
      builder.append('}');
      return builder.toString();
   }

   /**
    * Copies both references, and a null argument throws NullPointerException.
    */
   public void copyFrom(LockMessage message) {
      this.prompt = message.prompt;
      this.phone = message.phone;
   }

   /**
    * Reads prompt and then phone, the same order writeToParcel writes them; reversing either side
    * would swap the two fields.
    */
   public void readFromParcel(Parcel parcel) {
      this.prompt = parcel.readString();
      this.phone = parcel.readString();
   }

   public void writeToParcel(Parcel parcel) {
      parcel.writeString(this.prompt);
      parcel.writeString(this.phone);
   }
}
