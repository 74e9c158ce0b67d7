package com.lanrador.choicescript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.android.vending.billing.StandInBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/** TransferService answers allowed callers with this game's purchases. */
@RunWith(RobolectricTestRunner.class)
public class TransferServiceTest {
	private static Message ask(String caller) throws RemoteException {
		TransferService service = Robolectric.buildService(TransferService.class).create().get();
		ShadowBinder.setCallingUid(10123);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setNameForUid(10123, caller);
		final List<Message> replies = new ArrayList<>();
		Message message = Message.obtain();
		message.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message reply) {
				replies.add(Message.obtain(reply));
			}
		});
		new Messenger(service.onBind(new Intent())).send(message);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, replies.size());
		return replies.get(0);
	}

	@Test
	public void allowedCallerGetsThePurchases() throws RemoteException {
		StandInBillingService store = PlayStore.install();
		store.addProduct("adfree", "$2.99");
		store.addPurchase("adfree");
		Bundle reply = (Bundle) ask("org.hostedgames.omnibus").obj;
		assertEquals("com.lanrador.congresswolf", reply.getString("packageName"));
		Map<?, ?> iaps = (Map<?, ?>) reply.getSerializable("iaps");
		assertEquals(1, iaps.size());
		assertFalse(((String) iaps.get("adfree")).isEmpty());
		assertEquals(0, reply.getStringArray("prePurchased").length);
		assertTrue(reply.getBoolean("ready"));
	}

	@Test
	public void otherCallerGetsAnEmptyReply() throws RemoteException {
		PlayStore.install();
		assertNull(ask("com.example.other").obj);
	}

	@Test
	public void callerBeforeBillingIsReadyIsNotReady() throws RemoteException {
		Bundle reply = (Bundle) ask("com.lanrador.omnibus").obj; // no Play billing service
		assertFalse(reply.containsKey("ready"));
	}
}
