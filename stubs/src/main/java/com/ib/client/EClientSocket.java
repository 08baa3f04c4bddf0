// Stand-in for the IB TWS API class com.ib.client.EClientSocket: only the calls this project makes. It talks to the
// stand-in TWS (stubs.tws.StandInTws) over a socket with the stand-ins' own line wire (stubs.tws.TwsWire), not IB's
// protocol; a reader thread turns the lines that come back into the EWrapper callbacks.
package com.ib.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import stubs.tws.TwsWire;

public class EClientSocket {
    private final EWrapper wrapper;
    private Socket socket;
    private PrintWriter writer;
    private volatile boolean connected;

    public EClientSocket(EWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public synchronized void eConnect(String host, int port, int clientId) {
        try {
            socket = new Socket(host, port);
            writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            connected = true;
            send(new TwsWire.Out("connect").add(clientId));
            Thread thread = new Thread(() -> read(reader), "TWS reader " + clientId);
            thread.setDaemon(true);
            thread.start();
        } catch (IOException e) {
            wrapper.error(-1, 502, "Couldn't connect to TWS at " + host + ":" + port + ": " + e.getMessage());
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public synchronized void eDisconnect() {
        connected = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                wrapper.error(e);
            }
        }
    }

    public void reqAccountUpdates(boolean subscribe, String acctCode) {
        send(new TwsWire.Out("reqAccountUpdates").add(subscribe).add(acctCode));
    }

    public void reqContractDetails(int reqId, Contract contract) {
        send(new TwsWire.Out("reqContractDetails").add(reqId).contract(contract));
    }

    public void reqMktData(int tickerId, Contract contract, String genericTickList, boolean snapshot) {
        send(new TwsWire.Out("reqMktData").add(tickerId).contract(contract).add(genericTickList).add(snapshot));
    }

    public void cancelMktData(int tickerId) {
        send(new TwsWire.Out("cancelMktData").add(tickerId));
    }

    public void reqMktDepth(int tickerId, Contract contract, int numRows) {
        send(new TwsWire.Out("reqMktDepth").add(tickerId).contract(contract).add(numRows));
    }

    public void cancelMktDepth(int tickerId) {
        send(new TwsWire.Out("cancelMktDepth").add(tickerId));
    }

    public void reqHistoricalData(int tickerId, Contract contract, String endDateTime, String durationStr,
            String barSizeSetting, String whatToShow, int useRTH, int formatDate) {
        send(new TwsWire.Out("reqHistoricalData").add(tickerId).contract(contract).add(endDateTime).add(durationStr)
                .add(barSizeSetting).add(whatToShow).add(useRTH).add(formatDate));
    }

    public void placeOrder(int id, Contract contract, Order order) {
        send(new TwsWire.Out("placeOrder").add(id).contract(contract).order(order));
    }

    public void cancelOrder(int id) {
        send(new TwsWire.Out("cancelOrder").add(id));
    }

    public void reqOpenOrders() {
        send(new TwsWire.Out("reqOpenOrders"));
    }

    public void reqAutoOpenOrders(boolean autoBind) {
        send(new TwsWire.Out("reqAutoOpenOrders").add(autoBind));
    }

    private void send(TwsWire.Out line) {
        if (!connected) {
            // a call without a connection is reported, not sent
            wrapper.error(-1, 504, "Not connected");
            return;
        }
        synchronized (writer) {
            writer.println(line);
        }
    }

    private void read(BufferedReader reader) {
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                try {
                    dispatch(new TwsWire.In(line));
                } catch (RuntimeException e) {
                    wrapper.error(e);
                }
            }
        } catch (IOException e) {
            // the socket closed: below
        }
        if (connected) {
            connected = false;
            wrapper.connectionClosed();
        }
    }

    private void dispatch(TwsWire.In in) {
        switch (in.name) {
            case "nextValidId":
                wrapper.nextValidId(in.integer());
                break;
            case "managedAccounts":
                wrapper.managedAccounts(in.text());
                break;
            case "error":
                wrapper.error(in.integer(), in.integer(), in.text());
                break;
            case "contractDetails":
                wrapper.contractDetails(in.integer(), in.details());
                break;
            case "contractDetailsEnd":
                wrapper.contractDetailsEnd(in.integer());
                break;
            case "tickPrice":
                wrapper.tickPrice(in.integer(), in.integer(), in.decimal(), in.integer());
                break;
            case "tickSize":
                wrapper.tickSize(in.integer(), in.integer(), in.integer());
                break;
            case "tickString":
                wrapper.tickString(in.integer(), in.integer(), in.text());
                break;
            case "updateMktDepth":
                wrapper.updateMktDepth(in.integer(), in.integer(), in.integer(), in.integer(), in.decimal(),
                        in.integer());
                break;
            case "historicalData":
                wrapper.historicalData(in.integer(), in.text(), in.decimal(), in.decimal(), in.decimal(),
                        in.decimal(), in.integer(), in.integer(), in.decimal(), in.flag());
                break;
            case "openOrder": {
                int orderId = in.integer();
                Contract contract = in.contract();
                Order order = in.order();
                OrderState state = new OrderState();
                state.m_status = in.text();
                wrapper.openOrder(orderId, contract, order, state);
                break;
            }
            case "openOrderEnd":
                wrapper.openOrderEnd();
                break;
            case "orderStatus":
                wrapper.orderStatus(in.integer(), in.text(), in.integer(), in.integer(), in.decimal(), in.integer(),
                        in.integer(), in.decimal(), in.integer(), in.text());
                break;
            case "execDetails":
                wrapper.execDetails(in.integer(), in.contract(), in.execution());
                break;
            case "updatePortfolio":
                wrapper.updatePortfolio(in.contract(), in.integer(), in.decimal(), in.decimal(), in.decimal(),
                        in.decimal(), in.decimal(), in.text());
                break;
            case "accountDownloadEnd":
                wrapper.accountDownloadEnd(in.text());
                break;
            default:
                wrapper.error("unknown message from TWS: " + in.name);
        }
    }
}
