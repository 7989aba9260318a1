package tq.TQServer;

import java.net.Socket;

public class GlobalData {
  public static Socket CurrentClient;
}
