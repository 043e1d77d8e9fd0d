/*
 * Talks to a set-top box over its web interface and turns the replies into app state. Every box
 * request goes through getHttpString, which prefixes "/web/" and yields null when dreamBoxFound is
 * false or the request fails, and the XML replies are read with plain string searches, not a
 * parser. The init_* methods fill the event, timer, movie and media lists and replace each one
 * only after its whole reply has been walked, while the bouquet and location lists are cleared
 * before loading. Commands such as zapping, power changes, volume and timer edits run on MyThread
 * workers and then call updateCurrentService, refreshViewThread or the progress methods. Shared
 * fields decide routing: getCurrentService sets currentState from the current service reference,
 * and that value sends volume and channel actions to samsungApp or samsung_rc instead of the box,
 * while videoDevice records which player setChannel must stop first.
 */
package com.cyratia.dream;

import com.cyratia.share.network.HttpClient;
import com.cyratia.share.network.HttpsClient;
import com.cyratia.share.system.MyThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Abstract layer over DreamDialog that relies on inherited members such as https_client, config,
 * currentState, handler and the progress and message helpers.
 */
public abstract class DreamWeb extends DreamDialog {

   /**
    * Uses form encoding, so "a b" becomes "a+b" and "#" becomes "%23". If encoding throws, the
    * error is reported through acknowledge and the input is returned unchanged.
    */
   String encodeURL(String s) {
      int n = s.length();
      try {
        s = URLEncoder.encode(s, "UTF-8");
      }
      catch (Exception e) {
         acknowledge("encodeURL", e.toString());
      }
      return s;
   }

   /**
    * Returns null without any message when dreamBoxFound is false or the request fails, so every
    * caller must accept a null reply. The getTagValue variants without a start position return
    * null for a null buffer.
    */
   String getHttpString(String url) {
      if (dreamBoxFound == false)
        return null;

      HttpsClient.HttpsResult result = https_client.loadString("/web/"+url);
      if (result.hasError()) {
         return null;
      }
      return result.getString();
   }

   /**
    * Unlike getHttpString, the url is passed as given with no "/web/" prefix, and a failed
    * download is reported through acknowledge before false is returned.
    */
   boolean getHttpFile(String url, File file) {
     if (dreamBoxFound == false)
       return false;

     HttpsClient.HttpsResult result = https_client.loadFile(url, file);
     if (result.hasError()) {
       acknowledge("getHttpFile" , result.getErrorText());
       return false;
     }
     return true;
   }

   /**
    * The request runs on its own thread. An e2state of "False" is shown as an acknowledgement
    * under title, and any other state as a box message. A failed request has no e2state, so
    * nothing is shown, but refresh still calls refreshViewThread.
    */
   void sendCommandGetState(String url, final String title, final boolean refresh) {
      new MyThread() {
         public void run() {
            String xml = getHttpString(url);
            String state = getTagValue(xml, "e2state");
            String text = getTagValue(xml, "e2statetext");
            if (state != null)
               if (state.equals("False"))
                  acknowledge(title, text);
               else
                  showBoxMessage(text);
            if (refresh)
               refreshViewThread();
         }
      }.start();
   }

   /**
    * Finds the first occurrence of tag anywhere in buffer, not only inside a tag, then returns the
    * text between the next ">" and the following "<" with single quotes removed. For
    * "<e2state>True</e2state>" the match is at 1, ">" is at 8 and "<" at 13, giving "True".
    * Because the match is by substring, the first tag in the buffer whose name begins with tag is
    * the one read.
    */
   String getTagValue(String buffer, String tag) {
      if (buffer == null)
         return null;

      int k = buffer.indexOf(tag);
      if (k == -1)
         return null;

      k = buffer.indexOf(">", k);
      if (k == -1)
         return null;

      int l = buffer.indexOf("<", k);
      if (l == -1)
        return null;

      String s = buffer.substring(k+1, l);
      return s.replaceAll("'", "");
   }

   /**
    * Gives -1 when the tag is missing or its text does not parse, and only the parse failure is
    * reported. Callers cannot tell a real -1 from a missing value.
    */
   int getIntValue(String buffer, String tag) {
      String s = getTagValue(buffer, tag);
      if (s != null) {
         try {
            return Integer.parseInt(s);
         } catch (Exception e){
            acknowledge("getIntValue1 " + tag, s);
         }
      }
      return -1;
   }

   long getLongValue(String buffer, String tag) {
      String s = getTagValue(buffer, tag);
      if (s != null) {
         try {
            return Long.parseLong(s);
         } catch (Exception e) {
            acknowledge("getLongValue", e.toString());
         }
      }
      return -1;
   }

   /**
    * Matches the exact "<tag>" at or after start and returns the raw text up to "</tag>". Quotes
    * are kept, and a start of -1 or a missing open or close tag gives null.
    */
   String getTagValue(String buffer, String tag, int start) {
      if (start != -1) {
         int k = buffer.indexOf("<"+tag+">" ,start);
         if (k != -1) {
            // l is the first character after the opening tag, that is k plus the tag length plus
            // 2.
            int l = buffer.indexOf(">", k) + 1;
            int m = buffer.indexOf("</"+tag+">", l);
            if (m != -1) {
               return buffer.substring(l,m);
            }
         }
      }
      return null;
   }

   /**
    * Parses even when the tag was not found. Integer.parseInt(null) throws NumberFormatException,
    * so a missing field is reported with the text "null" and comes back as -1.
    */
   int getIntValue(String buffer, String tag, int start) {
      String s = getTagValue(buffer, tag, start);
      int val = -1;
      try {
         val = Integer.parseInt(s);
      } catch (Exception e){
         acknowledge("getIntValue2 " + tag, s);
      }
      return val;
   }

   /**
    * Same contract as the int form: a missing or unparsable value is reported and becomes -1.
    */
   long getLongValue(String buffer, String tag, int start) {
      String s = getTagValue(buffer, tag, start);
      long val = -1;
      try {
         val = Long.parseLong(s);
      } catch (Exception e){
         acknowledge("getLongValue", e.toString());
      }
      return val;
   }

   /**
    * pos is advanced past what was consumed, so repeated calls walk through the buffer in order.
    * The nearer of "<tag/>" and "<tag>": a self-closing "<tag/>" gives "" and moves pos past it.
    * If the tag is not found, pos[0] becomes -1; callers use that to end their loops. pos is
    * written in every branch, so it must be a one-element array.
    */
   String nextTagValue(String buffer, String tag, int [] pos) {
      int start = (pos != null) ? pos[0] : 0;
      String value = null;
      if (start != -1) {
         int k = buffer.indexOf("<"+tag+"/>" ,start);
         int open = buffer.indexOf("<"+tag+">" ,start);
         // The self-closing form wins only if it appears and lies before any "<tag>". In
         // "<t/><t>x</t>" it is at 0 and "<t>" at 4, so "" is returned and pos moves to 4.
         if (k != -1 && (open == -1 || k < open)) {
            pos[0] = buffer.indexOf(">", k) + 1;
            value = "";
         }
         else {
            k = open;
            if (k != -1) {
               // k becomes the first content character. When open is -1, k stays -1, so pos[0] is
               // set to -1 below.
               k = buffer.indexOf(">", k) + 1;
               int l = buffer.indexOf("</"+tag+">", k);
               if (l != -1) {
                  value = buffer.substring(k,l);
               }
            }
            // pos is left at the start of the content, not past the closing tag. In
            // "<a>1</a><b>2</b>", reading a gives "1" with pos 3, and a following read of b
            // searches from 3 and finds "<b>" at 8.
            pos[0] = k;
         }
      }
      return value;
   }

   /**
    * A value of "None" maps to -1 without a report. Other text that does not parse is reported and
    * also yields -1.
    */
   int nextIntValue(String buffer, String tag, int[] pos) {
      String s = nextTagValue(buffer, tag, pos);
      int val = -1;
      if (s.equals("None") == false) {
         try {
            val = Integer.parseInt(s);
         } catch (Exception e) {
            acknowledge("nextIntValue", e.toString());
         }
      }
      return val;
   }

   /**
    * Long counterpart of nextIntValue, with the same "None" and failure handling.
    */
   long nextLongValue(String buffer, String tag, int[] pos) {
      String s = nextTagValue(buffer, tag, pos);
      long val = -1;
      if (s.equals("None") == false) {
         try {
            val = Long.parseLong(s);
         } catch (Exception e) {
            acknowledge("nextLongValue", e.toString());
         }
      }
      return val;
   }

   /**
    * Returns the first e2eventtitle in the reply, or null when the box is not found or the request
    * fails.
    */
   String getEpgNow(String serviceRef) {
      String xml = getHttpString("epgservicenow?sRef="+serviceRef);
      return getTagValue(xml, "e2eventtitle");
   }

   String getEpgNext(String serviceRef) {
      String xml = getHttpString("epgservicenext?sRef="+serviceRef);
      return getTagValue(xml, "e2eventtitle");
   }

   void getVolume() {
      String xml = getHttpString("vol");
      String volume = getTagValue(xml, "e2result");
      volume = getTagValue(xml, "e2result");
      volume = getTagValue(xml, "e2current");
      String ismuted = getTagValue(xml, "e2ismuted");
   }

   /**
    * Only currentState 0 sends the step to the box. Any other state routes it to samsungApp, or to
    * samsung_rc, which reacts only to the steps "up" and "down".
    */
   void setVolume(final String step, final boolean show) {
      if (currentState != 0) {
         if (config.useSamsungApp) {
            samsungApp.sendCommand("volume", step);
         }
         else {
            if (step.equals("up"))
               samsung_rc.sendCommand("KEY_VOLUP");
            if (step.equals("down"))
               samsung_rc.sendCommand("KEY_VOLDOWN");
         }
         return;
      }

      new MyThread() {
         public void run() {
            // The reply carries the new level in e2current, which is shown only when show is set.
            String xml = getHttpString("vol?set="+step);
            if (show) {
               String volume = getTagValue(xml, "e2current");
               showToast("Volume  "+ volume);
            }
         }
      }.start();
   }

   void getSignal() {
      // Signal values are read only in currentState 0 or 1. Every other state blanks all four
      // fields.
      if (currentState == 0 || currentState == 1) {
         String xml = getHttpString("signal");
         // A failed request or a missing tag gives "".
         signal_snrdb = Objects.toString(getTagValue(xml, "e2snrdb"), "").trim();
         // Searching "e2snr>" keeps the match from landing on e2snrdb. In "<e2snr>45 %</e2snr>"
         // the match is at 1, its own ">" is at 6 and the next "<" at 11, giving "45 %".
         signal_snr   = Objects.toString(getTagValue(xml, "e2snr>"), "").trim();
         signal_ber   = Objects.toString(getTagValue(xml, "e2ber"), "").trim();
         signal_acg   = Objects.toString(getTagValue(xml, "e2acg"), "").trim();
      }
      else {
         signal_snrdb = "";
         signal_snr = "";
         signal_ber = "";
         signal_acg = "";
      }
   }

   /**
    * Reads the running service from the subservices reply. It returns false when the activity is
    * finishing or no service is active, and otherwise stores the reference and name after picking
    * currentState from the reference prefix.
    */
   boolean getCurrentService() {
     if (isFinishing() == true) {
       return false;
     }

     String xml = getHttpString("subservices");
     String serviceRef = getTagValue(xml, "e2servicereference");
     String serviceName = getTagValue(xml, "e2servicename");
     // videoDevice is cleared on every call and set again only when the reference starts with the
     // all-zero prefix checked below.
     videoDevice = "";

     if (serviceRef == null || serviceRef.startsWith("N/A")) {
        // With samsungApp in use, no box service means currentState -1 and a request to the app
        // for its channel. Without it, currentState keeps its previous value.
        if (config.useSamsungApp) {
           currentState = -1;
           currentServiceRef = null;
           currentServiceName = "TV Standby";
           samsungApp.sendCommand("get", "channel");
        }
        return false;
     }

     // replace removes every ".ts" in the name, not only a trailing one.
     if (serviceName != null && serviceName.endsWith(".ts"))
        serviceName = serviceName.replace(".ts", "");

     // References with this prefix pick state 3 to 6 from the first configured location found in
     // them, checked in the order shown. If none matches, currentState keeps its previous value,
     // but videoDevice is still set.
     if (serviceRef.startsWith("1:0:0:0:0:0:0:0:0:0")) {
        if (serviceRef.indexOf(config.movieLocation()) != -1)
           currentState = 3;
        else
        if (serviceRef.indexOf(config.movieLocation2()) != -1)
           currentState = 4;
        else
        if (serviceRef.indexOf(config.mediaLocation())  != -1)
           currentState = 5;
        else
        if (serviceRef.indexOf(config.mediaLocation2()) != -1)
           currentState = 6;
        videoDevice = "Dreambox";
     }
     else
     if (serviceRef.startsWith("1:0:1")) {
        currentState = 0;
     }
     else
     if (serviceRef.startsWith("1:0:2")) {
        currentState = 1;
     }

     currentServiceRef = serviceRef;
     currentServiceName = serviceName;
     return true;
   }

   /**
    * Stops whichever player videoDevice names before switching. A currentState of -1 then sends
    * the channel through setSamsungChannel, and any other state zaps the box.
    */
   void setChannel(int index, ServiceInfo sinfo) {
      if (videoDevice.equals("Dreambox"))
         stopDreamboxVideo();
      if (videoDevice.equals("Samsung"))
         stopSamsungVideo();
      if (currentState != -1)
         setCurrentService(index, sinfo);
      else
         setSamsungChannel(index, sinfo);
   }

   /**
    * The reference is URL-encoded before zapping. The reply text is shown, the current service is
    * read again, and the progress indicator stays up for one more second.
    */
   void setCurrentService(int index, final ServiceInfo sinfo) {
      progress_start(sinfo.serviceName);
      new MyThread() {
         public void run() {
            String cmd = "zap?sRef="+encodeURL(sinfo.serviceRef);
            String xml = getHttpString(cmd);
            String statetext = getTagValue(xml, "e2statetext");

            // Puts a line break after "now" so the service name shows on its own line. A failed
            // zap has no text to show.
            if (statetext != null) {
               int k = statetext.indexOf("Active service is now");
               // The k check means only replies that contain "Active service is now" are
               // reformatted.
               statetext = (k != -1) ? statetext.replace("now ", "now\n") : statetext;
               showBoxMessage(statetext);
            }
            updateCurrentService();
            sleep(1000);
            progress_finish();
         }
      }.start();
   }

   /**
    * Channels are numbered from 1, so index 4 sends "5". do_scroll[0] is set before either route
    * is taken.
    */
   void setSamsungChannel(final int index, final ServiceInfo sinfo) {
      do_scroll[0] = true;
      int channel = index+1;
      final String num_chn = String.format("%d", channel);
      if (config.useSamsungApp == false) {
         samsung_rc.setChannel(channel);
         List<ServiceInfo> list = lists[0];
         // The name shown is taken from lists[0] at index times entries_per_channel. With
         // entries_per_channel 2, index 4 reads entry 8, and an index past the end updates
         // nothing.
         int k = index * entries_per_channel;
         if (k < list.size()) {
            ServiceInfo info = list.get(k);
            currentServiceRef = info.serviceRef;
            currentServiceName = num_chn +"  "+ info.serviceName;
            showCurrentService();
         }
         return;
      }

      // With samsungApp, only the channel number is sent. The current service is not updated here,
      // and the progress indicator closes after one second.
      progress_start(sinfo.serviceName);
      samsungApp.sendCommand("channel", num_chn);
      new MyThread() {
         public void run() {
            sleep(1000);
            progress_finish();
         }
      }.start();
   }

   /**
    * videoDevice is set before the thread starts, so a setChannel made meanwhile already stops
    * this playback.
    */
   void playDreamboxVideo(final ServiceInfo info) {
      videoDevice = "Dreambox";
      new MyThread() {
        public void run() {
           if (config.useSamsungApp)
              samsungApp.sendCommand("show_spinner", "Dreambox");

           progress_start("Starte Dreambox");

           // A box in state -1 is sent power state 4 and given two seconds before the zap.
           if (currentState == -1) {
              setPowerState(4);  // wake up
              sleep(2000);
           }

           progress_message("Starte Video");
           String cmd = "zap?sRef="+encodeURL(info.serviceRef);
           getHttpString(cmd);
           sleep(1000);

           // The TV input is switched only after the zap and a one-second wait, either through
           // samsungApp with "HDMI2" or through samsung_rc with KEY_HDMI.
           if (config.useSamsungApp)
              samsungApp.sendCommand("video", "HDMI2");
           else
              samsung_rc.sendCommand("KEY_HDMI");
           updateCurrentService();
           progress_finish();
         }
      }.start();
   }

   /**
    * Steps run in this order: the TV input goes back first, then the box gets the stop key, then
    * power state 5, and each step waits one second for the one before it.
    */
   void stopDreamboxVideo() {
      videoDevice = "";
      new MyThread() {
         public void run() {
           if (config.useSamsungApp) {
              // The app is connected on demand, with a two-second wait before the first command.
              if (samsungApp.isConnected() == false) {
                 samsungApp.connect();
                 sleep(2000);
              }
              samsungApp.sendCommand("video", "TV");
           }
           else
              samsung_rc.sendCommand("KEY_TV");

           sleep(1000);
           dream_rc.sendCommand(RemoteDream.KEY_STOP);
           sleep(1000);
           setPowerState(5); // standby
           // set_view_pager touches the UI, so it is posted to handler instead of being called
           // from the worker thread.
           handler.post(new Runnable() {
              public void run() {
                 set_view_pager(0);
              }
           });
           updateCurrentService();
         }
      }.start();
   }

   /**
    * The file path starts at the first of "/movie", "/Dreambox", "/Filme" and "/Konzerte" found,
    * checked in that order, and a reference with none of them plays nothing. A reference ending
    * ":/media/hdd/movie/a.ts" sends "/movie/a.ts".
    */
   void playSamsungVideo(ServiceInfo sinfo) {
      int k = sinfo.serviceRef.indexOf("/movie");
      if (k == -1)
        k = sinfo.serviceRef.indexOf("/Dreambox");
      if (k == -1)
        k = sinfo.serviceRef.indexOf("/Filme");
      if (k == -1)
        k = sinfo.serviceRef.indexOf("/Konzerte");
      if (k == -1)
        return;
      String file = sinfo.serviceRef.substring(k);
      final String title = sinfo.eventTitle;
      progress_start(title);
      videoDevice = "Samsung";
      // The payload is title, file and config.videoPlayback joined by "|". currentState is set to
      // 3 directly, without asking the box.
      samsungApp.sendCommand("play_video", title+"|"+file+"|"+config.videoPlayback);
      currentState = 3;
      new MyThread() {
         public void run() {
            showCurrentService();
            sleep(1000);
            progress_finish();
         }
      }.start();
   }

   void stopSamsungVideo() {
      videoDevice = "";
      samsungApp.sendCommand("stop_video", "");
      new MyThread() {
        public void run() {
           handler.post(new Runnable() {
              public void run() {
                 set_view_pager(0);
              }
           });
          updateCurrentService();
        }
      }.start();
   }

   /**
    * Runs on the caller's thread and ignores the reply, so callers that need the box to settle
    * sleep afterwards.
    */
   void setPowerState(int n) {
      getHttpString("powerstate?newstate="+n);
   }

   /**
    * The switch only picks the progress label. For 0 it reads currentState, showing "Wake up" for
    * -1 and "Standby" otherwise. A value without a case shows no label, but its request is still
    * sent.
    */
   void powerState(final int n) {
      switch (n) {
        case 0:
           if (currentState == -1)
              progress_start("Wake up ...");
           else
              progress_start("Standby ...");
           break;
        case 1:
           progress_start("Shutdown ...");
           break;
        case 2:
           progress_start("Reboot ...");
           break;
        case 3:
           progress_start("GUI Restart ...");
           break;
        case 4:
           progress_start("Wake up ...");
           break;
        case 5:
           progress_start("Standby ...");
           break;
      }

      // The box state is read back one second after the request, so the view reflects the box's
      // reported state.
      new MyThread() {
         public void run() {
            setPowerState(n);
            sleep(1000);
            updateCurrentService();
            progress_finish();
         }
      }.start();
   }

   /**
    * end is begin plus duration, so a start of 1000 with a duration of 3600 sends end 4600. A null
    * old_sRef makes this a plain timeradd.
    */
   void timerAdd(ServiceInfo info) {
      String sRef = info.serviceRef;
      String text = info.eventTitle;
      int repeated = info.timerRepeated;
      int afterevent = info.timerAfterEvent;
      int justplay = info.timerJustPlay;
      int disabled = info.timerDisabled;
      int begin = info.eventStart;
      int end = begin + info.eventDuration;
      timerAdd(sRef, text, begin, end, repeated, afterevent, justplay, disabled, null, 0, 0);
   }

   /**
    * A non-null old_sRef turns the request into timerchange. The old reference, begin and end
    * identify the timer to replace, and deleteOldOnSave removes it; the page is read again once
    * the box has answered. Times are passed as plain integers.
    */
   void timerAdd(String sRef, String text, int begin, int end, int repeated, int afterevent, int justplay, int disabled, String old_sRef, int old_begin, int old_end) {
	   String cmd = "timeradd";
	   if (old_sRef != null)
	     cmd = "timerchange";
      cmd += "?sRef="+encodeURL(sRef);
      cmd += "&name="+encodeURL(text);
      cmd += "&repeated="+repeated;
      // tags and eit are always sent empty.
      cmd += "&tags=";
      cmd += "&eit=";
      cmd += "&disabled="+disabled;
      cmd += "&justplay="+justplay;
      cmd += "&afterevent="+afterevent;
      cmd += "&description="+encodeURL(text);
      cmd += "&begin="+begin;
      cmd += "&end="+end;
      cmd += "&dirname="+config.movieLocation();
	   if (old_sRef != null) {
	     cmd += "&channelOld="+old_sRef;
	     cmd += "&beginOld="+old_begin;
	     cmd += "&endOld="+old_end;
	     cmd += "&deleteOldOnSave=1";
	   }
      sendCommandGetState(cmd, "Timer", old_sRef != null);
   }

   /**
    * The new timer values come from info, while old_sRef, old_begin and old_end must match the
    * existing timer on the box so that timerchange can find and replace it.
    */
   void timerChange(String old_sRef, int old_begin, int old_end, ServiceInfo info) {
     String sRef = info.serviceRef;
     String text = info.eventTitle;
     int repeated = info.timerRepeated;
     int afterevent = info.timerAfterEvent;
     int justplay = info.timerJustPlay;
     int disabled = info.timerDisabled;
     int begin = info.eventStart;
     int end = begin + info.eventDuration;
     timerAdd(sRef, text, begin, end, repeated, afterevent, justplay, disabled, old_sRef, old_begin, old_end);
   }

   /**
    * Asks the box to build the timer from the event id. sendCommandGetState starts its own thread,
    * so the outer thread only launches it.
    */
   void timerAddEvent(ServiceInfo info) {
      String cmd = "timeraddbyeventid?sRef="+encodeURL(info.serviceRef);
      cmd += "&eventid="+info.eventID;
      cmd += "&dirname="+config.movieLocation();
      final String command = cmd;
      new MyThread() {
         public void run() {
            sendCommandGetState(command, "Timer", true);
         }
      }.start();
   }

   /**
    * The timer is identified by reference, begin and begin plus duration. These are the
    * e2timebegin and e2duration values init_timer_list stored, so the end matches the box's own.
    */
   void timerDelete(ServiceInfo info) {
      String sRef = encodeURL(info.serviceRef);
      int begin = info.eventStart;
      int end = begin + info.eventDuration;
      String cmd = "timerdelete?sRef="+sRef;
      cmd += "&begin="+begin;
      cmd += "&end="+end;
      sendCommandGetState(cmd, "Timer", true);
   }

   void timerEnable(final ServiceInfo sinfo, boolean enable) {
      // The old reference is encoded here because timerAdd appends channelOld without encoding it.
      final String sref = encodeURL(sinfo.serviceRef);
      final int start = sinfo.eventStart;
      final int end = start + sinfo.eventDuration;

      // The flag is changed on the shared ServiceInfo before the request, so the change request
      // carries it, and the list entry keeps it even if the box rejects the change. Old and new
      // times are equal, so only the disabled flag differs.
      if (enable)
         sinfo.timerDisabled = 0;
      else
         sinfo.timerDisabled = 1;

      new MyThread() {
         public void run() {
           timerChange(sref, start, end, sinfo);
         }
      }.start();
   }

   void timerCleanup(int cleanup) {
      String cmd = "timercleanup?cleanup="+cleanup;
      sendCommandGetState(cmd, "Timer", true);
   }

   /**
    * Sleeping box states get power state 4 and three seconds before the play request. The box's
    * state text is shown even when the request fails and the text is null.
    */
   void mediaPlay(String ref) {
      final String cmd = "mediaplayerplay?file="+encodeURL(ref);
      String name = ref.replace(config.mediaLocation(), "").replace(".ts", "");
      progress_start(lang.switching);
      new MyThread() {
        public void run() {
           if (currentState == -1) {
              setPowerState(4);  // power state = wake_up
              sleep(3000);
           }
           String xml = getHttpString(cmd);
           sleep(500);
           String statetext = getTagValue(xml, "e2statetext");
           showBoxMessage(statetext);
           progress_finish();
           updateCurrentService();
        }
      }.start();
   }

   void movieDelete(final String sRef) {
      final String cmd = "moviedelete?sRef="+encodeURL(sRef);
      sendCommandGetState(cmd, "Movies", true);
   }

   /**
    * The 13 characters starting at the first "20" in the reference are passed as the query of the
    * move request.
    */
   void movieMove(final ServiceInfo info, final String what) {
      final String sref = info.serviceRef;
      final String name = info.eventTitle;

      int p = sref.indexOf("20");
      final String tstr = sref.substring(p, p+13);
      showToast("Moving started.");
      // The moving entry is marked in the adapter of the current view and unmarked on the UI
      // thread after the refresh.
      show_progress(current_view);

      final InfoAdapter a = adapter[current_view];
      a.setCurrentPosition(sref);
      a.notifyDataSetChanged();

      // The move request goes to a separate host through a plain HttpClient. Only a null reply is
      // reported, using the movie title as the heading.
      new MyThread() {
         public void run() {
           String url = "http://media.example/archive/move_video.cgi?" +tstr;
           if (what == "concert")
              url = "http://media.example/archive/move_concert.cgi?" +tstr;

           HttpClient http_client = new HttpClient(url);
           String xml = http_client.getString();
           if (xml == null)
              acknowledge(name, http_client.getError());
         }
      }.start();

      // This thread does not wait for the move request. It refreshes the view after two seconds,
      // whether or not the move has finished.
      new MyThread() {
         public void run() {
            sleep(2000);
            refreshView(current_view, false);
            handler.post(new Runnable() {
               public void run() {
                  a.setCurrentPosition(null);
                  a.notifyDataSetChanged();
               }
            });
            hide_progress(current_view);
         }
      }.start();
   }

   /**
    * Both location lists are cleared first, so a failed request leaves them empty. Movie locations
    * come from e2location entries under "/media/hdd", and directories under "/media/net/" are
    * added to both lists.
    */
   void init_location_lists() {
      config.movieLocationList.clear();
      config.mediaLocationList.clear();

      String xml = getHttpString("getlocations");
      if (xml != null && xml.length() > 0) {
         int pos[] = {0};
         while (true) {
            // nextTagValue sets pos[0] to -1 once no further tag is found, which is what ends the
            // loop.
            if (pos[0] == -1) break;
            String entry = nextTagValue(xml, "e2location", pos);
            if (entry != null && entry.startsWith("/media/hdd")) {
               BouquetInfo info = new BouquetInfo(entry);
               config.movieLocationList.add(info);
            }
         }
      }

      String path = "/media/net/";
      xml = getHttpString("mediaplayerlist?path="+path);
      if (xml != null && xml.length() > 0) {
         int pos[] = {0};
         while (true) {
            if (pos[0] == -1) break;

            String servicereference = nextTagValue(xml, "e2servicereference", pos);
            // A null reference means pos[0] is already -1, so continue leads straight to the exit
            // check. A "None" entry is skipped, and the next search starts from its content.
            if (servicereference == null || servicereference.equals("None")) continue;
            String isdirectory = nextTagValue(xml, "e2isdirectory", pos);
            String root = nextTagValue(xml, "e2root", pos);

            if (isdirectory.equals("True")) {
                config.mediaLocationList.add(new BouquetInfo(servicereference));
                config.movieLocationList.add(new BouquetInfo(servicereference));
            }
         }
      }
   }

   /**
    * The list is cleared before the request, so a failed request leaves it empty. Each <e2service>
    * block is read as reference, then name, starting from the block's own position.
    */
   void init_bouquet_list(ArrayList<BouquetInfo> bouquet_list, String bRef) {
      bouquet_list.clear();

      String cmd = "getservices";
      if (bRef != null)
        cmd += "?sRef="+encodeURL(bRef);

      String xml = getHttpString(cmd);

      if (xml == null || xml.length() == 0)
        return;

      int p = xml.indexOf("<e2service>");
      while (p != -1) {
         BouquetInfo bouquetInfo = new BouquetInfo();
         int pos[] = {p};

         bouquetInfo.ref  = nextTagValue(xml, "e2servicereference", pos);
         bouquetInfo.name = nextTagValue(xml, "e2servicename", pos);
         p = pos[0];
         // An entry whose name is not found ends the loop without being added.
         if (p == -1) break;

         bouquet_list.add(bouquetInfo);
         p = xml.indexOf("<e2service>", p);
      }
   }

   boolean init_event_list(int index, int displayTag) {
      return init_event_list(getList(index), displayTag, config.bouquetRef(index));
   }

   boolean init_epg_list() {
      return init_event_list(epg_list, DISPLAY_EPG, epgServiceRef);
   }

   /**
    * Builds the target list into a local copy and copies it into event_list only when the whole
    * reply was parsed. On failure the old contents stay and false is returned.
    */
   boolean init_event_list(ArrayList<ServiceInfo> event_list, int displayTag, String bouquetRef) {
      boolean complete = true;
      ArrayList<ServiceInfo> list = new ArrayList<ServiceInfo>();
      String cmd = "";

      switch (displayTag) {
         case DISPLAY_TV:
         case DISPLAY_RADIO:
           if (bouquetRef != null)
             cmd = "epgnownext?bRef="+encodeURL(bouquetRef);
           break;

         case DISPLAY_EPG:
           if (bouquetRef == null)
             cmd = "epgsearch?search="+encodeURL(epgSearchString);
           else
             cmd = "epgservice?sRef="+encodeURL(bouquetRef);
           break;
      }

      String xml = null;

      // DISPLAY_TV and DISPLAY_EPG are loaded from the EPG server. Search results ask for 100
      // entries with the search text, and DISPLAY_TV always uses the "TV" bouquet. All other tags
      // query the box.
      if (displayTag != DISPLAY_EPG && displayTag != DISPLAY_TV)
         xml = getHttpString(cmd);
      else {
         // these lists are loaded from the EPG server
         int count = entries_per_channel;
         if (displayTag == DISPLAY_EPG)
            count = 100;
         if (displayTag == DISPLAY_EPG && bouquetRef == null)
            bouquetRef = epgSearchString;
         if (displayTag == DISPLAY_TV)
            bouquetRef = "TV";
         HttpsClient client = new HttpsClient(config.epgHost, config.epgPort, config.epgSSL);
         client.setTimeout(15000);
         // The query is the bouquet or search text, "#" and the count, encoded as one string, so a
         // search for "news" sends "news%23100". The server gets 15 seconds to answer.
         HttpsClient.HttpsResult result = client.loadString("/epg/epg_filter.cgi?"+encodeURL(bouquetRef+"#"+count));
         if (result.hasError())
            acknowledge("EPG Download", result.getErrorText());
         else
            xml = result.getString();
      }

      // An empty or missing reply returns false before event_list is touched.
      if (xml == null || xml.length() == 0)
         return false;

      boolean ok = false;
      int p = xml.indexOf("<e2event>");
      int n = 0;

      while (true) {
         if (p == -1) {
            ok = complete;
            break;
         }

         // q marks the end of this event, so parsing can resume after it even if some of its
         // fields were missing.
         int q = xml.indexOf("</e2event>", p);

         ServiceInfo info = new ServiceInfo();
         info.displayTag = displayTag;
         int pos[] = {p};
         info.eventID    = nextIntValue(xml, "e2eventid", pos);
         info.eventStart = nextIntValue(xml, "e2eventstart", pos);
         info.eventDuration = nextIntValue(xml, "e2eventduration", pos);
         info.eventCurrentTime = nextIntValue(xml, "e2eventcurrenttime", pos);
         info.eventTitle = nextTagValue(xml, "e2eventtitle", pos);
         String descr = nextTagValue(xml, "e2eventdescriptionextended", pos);
         if (descr != null) {
            info.eventDescription = descr.replaceAll("\\p{Cntrl}", "");
         }
         info.serviceRef = nextTagValue(xml, "e2eventservicereference", pos);
         info.serviceName = nextTagValue(xml, "e2eventservicename", pos);
         n++;

         // pos[0] of -1 means a field was not found. Without a closing tag the loop stops and ok
         // stays false. Otherwise the reply is marked incomplete and parsing goes on after q, so
         // the list is later left unchanged and a toast shows the number of events read.
         if (pos[0] == -1) {
           if (q == -1)
              break;
           complete = false;
         }
         else
            q = pos[0];

         // search results keep only 1:0:1 services, other lists (a service's EPG too) skip 1:64 entries
         boolean search = displayTag == DISPLAY_EPG && epgServiceRef == null;
         if (search && info.serviceRef.startsWith("1:0:1") || !search && info.serviceRef.startsWith("1:64") == false)
            list.add(info);
         p = xml.indexOf("<e2event>", q);
      }

      if (ok) {
         event_list.clear();
         event_list.addAll(list);
      }
      else
         showToast("count = " + n);
      return ok;
   }

   /**
    * Each field is searched from the start of its <e2timer> block, so the order of fields within a
    * block does not matter. The timer list is replaced only after every block has been read.
    */
   boolean init_timer_list(int index) {
      ArrayList<ServiceInfo> timer_list = getList(index);
      ArrayList<ServiceInfo> list = new ArrayList<ServiceInfo>();

      String xml = getHttpString("timerlist");
      if (xml == null) {
         return false;
      }

      boolean ok      = false;
      int p = xml.indexOf("<e2timer>");
      while (true) {
         if (p == -1) {
            ok = true;
            break;
         }
         ServiceInfo info = new ServiceInfo();
         info.displayTag = DISPLAY_TIMER;
         info.serviceRef = getTagValue(xml, "e2servicereference", p);
         info.serviceName = getTagValue(xml, "e2servicename", p);
         info.eventTitle = getTagValue(xml, "e2name", p);
         String descr = getTagValue(xml, "e2descriptionextended", p);
         if (descr != null)
            info.eventDescription = descr.replaceAll("\\p{Cntrl}", "");
         info.eventStart = getIntValue(xml, "e2timebegin", p);
         info.eventDuration = getIntValue(xml, "e2duration", p);
         info.timerState = getIntValue(xml, "e2state", p);
         info.timerJustPlay = getIntValue(xml, "e2justplay", p);
         info.timerDisabled = getIntValue(xml, "e2disabled", p);
         info.timerAfterEvent = getIntValue(xml, "e2afterevent", p);
         info.timerRepeated = getIntValue(xml, "e2repeated", p);
         info.timerCanceled  = getTagValue(xml, "e2cancled", p);

         int q = xml.indexOf("</e2timer>", p);
         // A block without a closing tag ends parsing with ok false, so timer_list keeps its
         // previous contents.
         if (q == -1) break;

         if (info.serviceRef.startsWith("1:64:") == false)
            list.add(info);
         p = xml.indexOf("<e2timer>", q);
      }

      Comparator<ServiceInfo> comp = new Comparator<ServiceInfo>() {
         public int compare(ServiceInfo o1, ServiceInfo o2) {
            // Sorts newest first: starts 100 and 200 give 200 - 100 > 0 for the pair (100, 200),
            // so the 200 entry comes first.
            return (o2.eventStart - o1.eventStart);
         }
      };

      Collections.sort(list, comp);

      if (ok) {
         timer_list.clear();
         timer_list.addAll(list);
      }
      return ok;
   }

   /**
    * Reads the fields of each <e2movie> block in sequence with nextTagValue, so each field must
    * follow the one before it in the reply.
    */
   boolean init_movie_list(int index, String path) {
      ArrayList<ServiceInfo> movie_list = getList(index);
      ArrayList<ServiceInfo> list = new ArrayList<ServiceInfo>();

      String xml = getHttpString("movielist?dirname="+path);
      if (xml == null)
         return false;

      boolean ok      = false;
      int p = xml.indexOf("<e2movie>");

      while (true) {
         if (p == -1) {
            ok = true;
            break;
         }
         ServiceInfo info = new ServiceInfo();
         info.displayTag = DISPLAY_MOVIES;
         int pos[] = {p};
         info.serviceRef = nextTagValue(xml, "e2servicereference", pos);
         info.eventTitle = nextTagValue(xml, "e2title", pos);
         info.eventDescription = nextTagValue(xml, "e2descriptionextended", pos);
         info.serviceName = nextTagValue(xml, "e2servicename", pos);
         info.eventStart = nextIntValue(xml, "e2time", pos);
         info.movieLength = nextTagValue(xml, "e2length", pos);
         info.movieFile = nextTagValue(xml, "e2filename", pos);
         info.movieSize = nextLongValue(xml, "e2filesize", pos);

			// The block end is searched from the last field read, and a missing "</e2movie>" ends
			// parsing with ok false.
			int q = xml.indexOf("</e2movie>", pos[0]);
			if (q == -1) break;
			list.add(info);
			p = xml.indexOf("<e2movie>", q);
      }

      Comparator<ServiceInfo> nameComp = new Comparator<ServiceInfo>() {
         public int compare(ServiceInfo o1, ServiceInfo o2) {
            return (o1.eventTitle.compareTo(o2.eventTitle));
         }
      };

      // Titles are sorted only when movieListSorting is nonzero. Otherwise the box's order is
      // kept.
      if (movieListSorting != 0)
      Collections.sort(list, nameComp);

      if (ok) {
         movie_list.clear();
         movie_list.addAll(list);
      }
      return ok;
   }

   /**
    * Files get the all-zero reference prefix that getCurrentService maps to states 3 to 6. The
    * title drops the listed path and ".ts", so "/media/net/a.ts" under "/media/net/" becomes "a".
    * Directories are not listed.
    */
   boolean init_media_list(int index, String path) {
      ArrayList<ServiceInfo> media_list = getList(index);

      String url = "mediaplayerlist?path="+path;

      ArrayList<ServiceInfo> list = new ArrayList<ServiceInfo>();
      String xml = getHttpString(url);
      if (xml == null)
         return false;

      boolean ok = false;
      int p = xml.indexOf("<e2file>");

      while (true) {
         if (p == -1) {
            ok = true;
            break;
         }
         ServiceInfo info = new ServiceInfo();
         info.displayTag = DISPLAY_MEDIA;
         int[] pos = {p};

         String servicereference = nextTagValue(xml, "e2servicereference", pos);
         info.serviceRef = "1:0:0:0:0:0:0:0:0:0:" + servicereference;
         info.movieFile = servicereference;
         info.eventTitle = servicereference.replace(path, "").replace(".ts", "");
         String isdirectory = nextTagValue(xml, "e2isdirectory", pos);

			int q = xml.indexOf("</e2file>", pos[0]);
			if (q == -1) break;
         if (isdirectory.equals("True") == false)
            list.add(info);
			p = xml.indexOf("<e2file>", q);
      }

      if (ok) {
         media_list.clear();
         media_list.addAll(list);
      }
      return ok;
   }

   /**
    * The reply is saved to tmp.txt in program_folder through getHttpFile, so cmd is used without
    * the "/web/" prefix. The file is shown only after a successful download.
    */
   void showWebResult(final String cmd, final String params) {
      progress_start("Loading File ... ");

      new MyThread() {
         public void run() {
            String s = (params != null) ? cmd+"?"+params : cmd;
            File f = new File(program_folder, "tmp.txt");
            if (getHttpFile(s, f)) showTextFile("tmp.txt");
            progress_finish();
         }
      }.start();
   }

   /**
    * Writes txt to the same tmp.txt that showWebResult uses, with the platform default charset.
    * try-with-resources closes the stream before the file is shown.
    */
   void showText(final String txt) {
      new MyThread() {
         public void run() {
            try {
              File tmp_file = new File(program_folder, "tmp.txt");
              try (OutputStream os = new FileOutputStream(tmp_file)) {
                 os.write(txt.getBytes());
              }
              showTextFile("tmp.txt");
            }
            catch (Exception e) {
               acknowledge("showText", e.toString());
            }
         }
      }.start();
   }
}
