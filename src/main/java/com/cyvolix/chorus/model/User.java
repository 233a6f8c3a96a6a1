/*
 * Describes one connected peer: its socket, the streams and writer opened on it, a user name, and
 * the remote address and port. The socket constructor fills every field except the name from the
 * connection. The copy constructor shares the same socket and stream objects instead of opening
 * new ones. hashCode and toString both read ipAddress and port, and toString also adds the name.
 */
package com.cyvolix.chorus.model;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;

public class User implements Serializable{
    private Socket socket;
    private PrintWriter printWriter;
    private OutputStream outputStream;
    private InputStream inputStream;
    private String userName;
    private String ipAddress;
    private int port;
    private InetAddress address;

    public User(){}

    public User(Socket socket){
        this.socket = socket;
        // If getting a stream throws, the exception is ignored: fields set before the failure keep
        // their values and the rest stay null.
        try {
            // The writer is buffered, so text written through it reaches the socket only when it
            // is flushed.
            this.printWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())));
            this.outputStream = socket.getOutputStream();
            this.inputStream = socket.getInputStream();
        } catch (Exception e) {
        }
        // These are read after the try block, so they are filled even when the streams could not
        // be opened.
        ipAddress = socket.getInetAddress().getHostAddress();
        port = socket.getPort();
        address = socket.getInetAddress();
    }

    /**
     * Copies references only, so both objects write to and read from the same socket.
     */
    public User(User u){
        this.socket = u.socket;
        this.printWriter = u.printWriter;
        this.outputStream = u.outputStream;
        this.inputStream = u.inputStream;
        this.userName = u.userName;
        this.ipAddress = u.ipAddress;
        this.port = u.port;
        this.address = u.address;
    }

    public InetAddress getAddress() {
        return address;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public int getPort() {
        return port;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public PrintWriter getPrintWriter() {
        return printWriter;
    }

    public Socket getSocket() {
        return socket;
    }
    public String getIpAddress(){
        return ipAddress;
    }

    public String getUserName(){
        return userName;
    }

    public void setAddress(InetAddress address) {
        this.address = address;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setPrintWriter(PrintWriter printWriter) {
        this.printWriter = printWriter;
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }
    public void setUserName(String userName){
        this.userName = userName;
    }

    @Override
    public int hashCode() {
        // Built from the IP address and port. ipAddress must be set first, which the no-argument
        // constructor does not do.
        return ipAddress.hashCode()+port;
    }

    @Override
    public String toString() {
        // The name goes on the first line and address:port on the second; an unset name prints as
        // null.
        return userName+"\n"+ipAddress+":"+port;
    }
}
