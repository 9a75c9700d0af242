package com.rscja.deviceapi;

import com.rscja.team.qcom.deviceapi.QcomUhfBase;

/**
 * A URx reader over TCP, as a client (init(ip, port), or setIPAndPort then init(Context)) or as
 * the server the reader connects to (init(ip, port, true)).
 */
public class RFIDWithUHFUrxNetwork extends QcomUhfBase {
}
