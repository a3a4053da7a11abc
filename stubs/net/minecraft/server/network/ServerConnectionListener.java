package net.minecraft.server.network;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;

/** Stand-in for the game's network listener: real Netty on TCP, keeping each accepted connection open. */
public class ServerConnectionListener {
    private final MinecraftServer server;
    private final List<Channel> channels = new CopyOnWriteArrayList<>();
    private final EventLoopGroup group = new NioEventLoopGroup(1);

    public ServerConnectionListener(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public void startTcpServerListener(InetAddress address, int port) throws IOException {
        // The game's listener gives each accepted channel a pipeline that decodes packets and
        // serves the connection; here the initializer only records the channel, so connections
        // stay open but get no handlers.
        channels.add(new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel channel) {
                        channels.add(channel);
                    }
                }).bind(address, port).syncUninterruptibly().channel());
    }

    /** The port the first listener is bound to. */
    public int port() {
        return ((InetSocketAddress) channels.get(0).localAddress()).getPort();
    }

    public void stop() {
        channels.forEach(Channel::close);
        group.shutdownGracefully();
    }
}
