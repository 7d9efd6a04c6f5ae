/*
 * Formats a protocol command as text: the name for its type, a space, the transaction id unless it
 * is -1, then the arguments in the order addPart added them. Type 19 ends the line with CRLF and
 * appends the payload. Type 24 builds a line from four arguments with no CRLF. Every other type
 * ends with CRLF.
 */
package unnamed;

/**
 * 向服务器发送的命令的报文格式：
 * 
 * 命令名 + TrId + args + Payload
 */
public final class OutgoingMessage extends ProtocolCommand {

    public OutgoingMessage(int cmdTypeId, int trId) {
        super.type = cmdTypeId; // 命令类型ID
        super.transactionId = new Integer(trId); // 事务ID
    }

    /**
     * 设置报文
     * @param payload
     */
    public final void setPayload(String payload) {
        this.payload = payload;
    }

    /**
     * 格式化报文
     * @return
     */
    public final String format() {
        String cmd = getCommandName(this.type);
        // 命令类型
        String out = cmd + " ";

        // 交易ID
        String transactionNum = "";
        // -1 means no transaction number, leaving just the name and a trailing space.
        if (this.transactionId.intValue() != -1) {
            String v = this.transactionId.toString();
            transactionNum = v;
        }

        StringBuffer sb = new StringBuffer(out + transactionNum);
        switch (this.type) {
        
            case 19: 
                for (int i = 0; i < this.args.size(); i++) {
                    sb.append(" ").append(((String) this.args.elementAt(i)).trim());
                }
                
                // No CRLF follows the payload; only the header line is terminated.
                return sb.append("\r\n").append(this.payload).toString();
                
            case 24:
                // Needs at least four arguments. The first follows a space, and the second through
                // fourth are joined with no spaces and not trimmed.
                sb.append(" ").append(this.args.elementAt(0));
                return sb.append(" ").append(this.args.elementAt(1)).append(this.args.elementAt(2)).append(this.args.elementAt(3)).toString();
                
            default:
                for (int i = 0; i < this.args.size(); i++) {
                    sb.append(" ").append(((String) this.args.elementAt(i)).trim());
                }
                
                // For example, transaction 7 with arguments a and b gives the name, then " 7 a b"
                // and CRLF.
                return sb.append("\r\n").toString();
        }

    }

    public final void addPart(String part) {
        this.args.addElement(part);
    }

    public final String toString() {
        return format();
    }
}
