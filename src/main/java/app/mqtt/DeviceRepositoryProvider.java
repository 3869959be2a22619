/*
 * Supplies the shared DeviceRepository on each invoke by asking the repository companion for the
 * instance tied to the manager's service, read at call time.
 */
package app.mqtt;

import com.example.notifysync.data.DeviceRepository;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class DeviceRepositoryProvider extends Lambda implements Function0 {
    public final MqttManager manager;

    public DeviceRepositoryProvider(MqttManager mqttManager) {
        super(0);
        this.manager = mqttManager;
    }

    @Override
    public final Object invoke() {
        return DeviceRepository.Companion.getInstance(this.manager.service);
    }
}
