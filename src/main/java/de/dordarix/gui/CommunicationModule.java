package de.dordarix.gui;

import dagger.Module;
import dagger.Provides;

import de.dordarix.comm.MasterCommunication;
import de.dordarix.comm.ftdi.D2XX;
import de.dordarix.comm.io.comport.Comport;
import de.dordarix.comm.iq.IqProtocolImpl;
import de.dordarix.gui.agent.CommunicationAgent;
import de.dordarix.iolink.comm.DataChannel;

import javax.inject.Singleton;

/**
 * Dagger module of the communication: the single master connection, data channel and agent. The
 * services are bound by their injected fields, the agent's factory by its checked-in adapter and
 * this module by CommunicationModule$$ModuleAdapter (no annotation processor).
 */
@Module(library = true, complete = false,
        injects = {CommunicationAgent.class, DataChannel.class, MasterCommunication.class})
public class CommunicationModule {

    @Provides @Singleton
    MasterCommunication provideMasterCommunication() {
        return new MasterCommunication(new IqProtocolImpl(new Comport.Repository(D2XX::getComPortNumbers)));
    }

    @Provides @Singleton
    DataChannel provideDataChannel() {
        return new DataChannel();
    }

    @Provides @Singleton
    CommunicationAgent provideCommunicationAgent(CommunicationAgent.Factory factory) {
        return factory.createInstance();
    }
}
