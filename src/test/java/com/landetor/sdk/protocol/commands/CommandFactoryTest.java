/*
 * Checks for each kind of command that its save output, parsed back by CommandFactory.create,
 * rebuilds a command with the same args, which is the path a queue saved in preferences takes on
 * the next start.
 */
package com.landetor.sdk.protocol.commands;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandFactoryTest {

    @Test
    public void everyCommandSurvivesSaveAndCreate() throws Exception {
        ConsumeCommand consume = new ConsumeCommand("gems", 3, "shop", "store");
        // Campaigns are set on consume and converting as well, so the round trip also covers the
        // optional campaign field.
        consume.setCampaign("winter-sale");
        ConvertingCommand converting = new ConvertingCommand("{\"gold\":-10}", "exchange");
        converting.setCampaign("winter-sale");
        Command[] commands = {
                new LoginCommand(),
                new AcquireCommand("gold", 50, "quest", "map"),
                consume,
                converting,
                new ProfileCommand("{\"level\":5}"),
                new ErrorCommand("crash", "at Game.update"),
                new PushDeliveredCommand("winter-sale"),
                new PushReactedCommand("winter-sale"),
                new ReceiptCommand("t1", "receipt-1").setPrice(4.99).setCurrency("USD").setCampaign("winter-sale"),
                new TokenCommand("tok-1", "gcm"),
                new AdvActionCommand("ad-spring", AdvActionCommand.CLICKED),
        };
        for (Command command : commands) {
            // Going through a string, as preferences do, keeps only what save writes into JSON;
            // comparing the getArgs strings checks that the rebuilt command would send the same
            // event.
            Command reloaded = CommandFactory.create(new JSONObject(command.save().toString()));
            assertEquals(command.getArgs().toString(), reloaded.getArgs().toString());
        }
    }
}
