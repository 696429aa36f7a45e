/*
 * Splits the bytes read from a channel's socket into whole binary-protocol responses, each a
 * 24-byte header plus the body length stored at offset 8. One response can be spread over several
 * reads, or several can come in one read, so a partly built frame waits in the channel's
 * frameBuffer between calls. Each finished frame is copied out and handed to NIOChannel.notify
 * with the session id read from offset 12, which wakes the caller waiting on that id.
 */
package com.ixleria.spat.memcached.communication;

import com.ixleria.spat.memcached.exception.CommunicationException;
import com.ixleria.spat.memcached.exception.ProtocolException;
import com.ixleria.spat.memcached.protocol.ByteConverter;
import com.ixleria.spat.memcached.protocol.binary.Magic;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SocketChannel;

/**
 * 二进制协议解析类，此类包括了粘包和半包解析
 */
class BinaryFrameDecoder implements IFrameDecoder {
    private static final int RESPONSE_HEADER_LENGTH = 24;
    private static final int SESSION_ID_POSITION = 12;
    private static final int BODY_LENGTH_POSITION = 8;
    /**
     * Largest header-plus-body size accepted; NIOChannel passes the same size it allocates
     * frameBuffer with.
     */
    private int maxFrameLength = 0;

    public BinaryFrameDecoder(int maxFrameLength) {
        this.maxFrameLength = maxFrameLength;
    }

    @Override
    public void decode(SocketChannel sockChannel, NIOChannel nioChannel) throws CommunicationException, IOException, NotYetConnectedException, ProtocolException {
        ByteBuffer frameBuffer = nioChannel.getFrameBuffer();
        ByteBuffer receiveBuffer = nioChannel.getReceiverBuffer();

        try {
            byte b;
            int totalBodyLen;
            int remainLen;
            receiveBuffer.clear();
            // At end of stream the server has closed the connection.
            if (sockChannel.read(receiveBuffer) < 0) {
                throw new IOException("connection closed by server:" + nioChannel.toString());
            }
            receiveBuffer.flip();
            while (receiveBuffer.hasRemaining()) {
                // No frame in progress: skip bytes until the response magic 0x81.
                if (frameBuffer.position() == 0) {
                    b = receiveBuffer.get();
                    if (b != Magic.RESPONSE_MAGIC) {
                        continue;
                    }
                    // Steps back over the magic byte so it is copied as the first header byte.
                    receiveBuffer.position(receiveBuffer.position() - 1);
                }

                if (frameBuffer.position() < RESPONSE_HEADER_LENGTH) {
                    remainLen = RESPONSE_HEADER_LENGTH - frameBuffer.position();
                    // Clamped to what this read holds, so a half header is kept and finished by a
                    // later call.
                    remainLen = Math.min(remainLen, receiveBuffer.remaining());
                    if (remainLen > 0) {
                        byte[] header = new byte[remainLen];
                        receiveBuffer.get(header);
                        frameBuffer.put(header);

                        // A response with no body is delivered as soon as its header is complete,
                        // without waiting for another byte to arrive.
                        if (frameBuffer.position() == RESPONSE_HEADER_LENGTH && frameBuffer.getInt(BODY_LENGTH_POSITION) == 0) {
                            frameBuffer.flip();
                            byte[] response = new byte[frameBuffer.limit()];
                            frameBuffer.get(response);
                            frameBuffer.clear();
                            int sid = ByteConverter.bytesToIntBigEndian(response, SESSION_ID_POSITION);
                            nioChannel.notify(sid, response);
                        }
                    }
                    // The next pass reaches the body step once 24 header bytes are held; if this
                    // read ran out first, the loop ends and the frame waits.
                    continue;
                }

                totalBodyLen = frameBuffer.getInt(BODY_LENGTH_POSITION);
                // Checked before any body byte is copied: the header and body must fit in the frame
                // buffer. Both buffers are cleared, dropping the rest of this read, so the next call
                // starts by hunting for a magic byte.
                if (totalBodyLen > this.maxFrameLength - RESPONSE_HEADER_LENGTH) {
                    receiveBuffer.clear();
                    frameBuffer.clear();
                    throw new ProtocolException("totalBodyLen(" + totalBodyLen + ") + header > maxFrameLength(" + this.maxFrameLength + ")");
                }

                // Bytes still missing from this frame. Example: body length 10 with 24 header
                // bytes held gives 10; if 6 of them arrive now, 4 remain for the next read.
                remainLen = (totalBodyLen + RESPONSE_HEADER_LENGTH - frameBuffer.position());
                if (receiveBuffer.remaining() < remainLen) {
                    byte[] body = new byte[receiveBuffer.remaining()];
                    receiveBuffer.get(body);
                    frameBuffer.put(body);
                } else {
                    if (remainLen > 0) {
                        byte[] body = new byte[remainLen];
                        receiveBuffer.get(body);
                        frameBuffer.put(body);
                    }
                    // The response is copied into a new array, so the frame buffer can be cleared
                    // and reused while the caller keeps the bytes.
                    frameBuffer.flip();
                    byte[] response = new byte[frameBuffer.limit()];
                    frameBuffer.get(response);

                    frameBuffer.clear();
                    int sid = ByteConverter.bytesToIntBigEndian(response, SESSION_ID_POSITION);
                    nioChannel.notify(sid, response);
                }
            }
        } catch (IOException ex) {
            // A half-built frame is dropped on a read failure so it is never joined to bytes from
            // a later read.
            frameBuffer.clear();
            throw ex;
        } catch (NotYetConnectedException ex) {
            frameBuffer.clear();
            throw ex;
        }

    }
}
