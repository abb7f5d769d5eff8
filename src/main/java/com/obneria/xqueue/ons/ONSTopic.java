/*
 * Adapts an ONS producer and consumer, both built from the same Properties, to the Topic contract.
 * publish serializes a message's data to UTF-8 JSON and sends it, starting the producer on first
 * use. consume subscribes to every tag of the topic and hands each delivery to the listener
 * registered under that tag in the consumer table inherited from BaseTopic. Listener results map
 * Commit to CommitMessage and Resume to ReconsumeLater. close() and finalize() shut down whichever
 * client was started.
 */
package com.obneria.xqueue.ons;

import com.alibaba.fastjson.JSON;
import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.ConsumeContext;
import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.MessageListener;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.Producer;
import com.obneria.xqueue.base.BaseTopic;
import com.obneria.xqueue.base.MessageConsumeListener;
import com.obneria.xqueue.base.Topic;
import com.obneria.xqueue.base.XAction;
import com.obneria.xqueue.base.XMessage;
import com.obneria.xqueue.base.XqueueException;

import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ONSTopic extends BaseTopic implements Topic{
	private static Logger logger = LogManager.getLogger(ONSTopic.class.getName());
	private final Producer producer;
	private final Consumer consumer;
	/**
	 * 初始化 Topic
	 * 创建对应的 producer/consumer
	 * @param topic
	 * @param properties
	 */
	public ONSTopic(final String topic, final Properties properties) {
		super(topic);
		// Both clients are created here but neither is started: the producer starts lazily in
		// publish and the consumer in consume.
		producer = ONSFactory.createProducer(properties);
		consumer = ONSFactory.createConsumer(properties);
	}
	@Override
	public Object publish(XMessage message) throws UnsupportedEncodingException {
		XqueueException.isNull(producer, "ons producer cannot be null");
		if(!producer.isStarted()){
		  producer.start();
		}
		Message onsMessage = new Message();
		if(null == this.getTopic()){
			throw new XqueueException("topic cannot be null");
		}
		onsMessage.setTopic(this.getTopic());
		// A null tag and the wildcard "*" both send with tag "*"; any other tag, for example
		// "paid", is kept as given.
		if(null != message.getTag() && !message.getTag().equals("*"))
		  onsMessage.setTag(message.getTag());
		else
		  onsMessage.setTag("*");
		if(null == message.getData())
			logger.warn("data is null");
		// Only the data is serialized into the body; key, tag and delivery time travel as ONS
		// message attributes, and consume parses the body back into the data object.
		onsMessage.setBody(JSON.toJSONString(message.getData()).getBytes("UTF-8"));
		if(null != message.getKey()){
			onsMessage.setKey(message.getKey());
			logger.info("MessageKey is : "+message.getKey());
		}
		if(null != message.getStartDeliverTime()){
		    onsMessage.setStartDeliverTime(message.getStartDeliverTime());	 
		}
		// The send result's message id is what callers get back.
		String messageId = producer.send(onsMessage).getMessageId();
		logger.info("MessageId : "+messageId);	 
		return messageId;
	}
	/**
	 * 业务处理类要实现 MessageConsumeListener 接口
	 */
	@Override
	public void consume() {
		final Set<String> keys = this.getConsumerTable().keySet();
		// Subscribing with "*" receives every tag; the loop below picks the listener by comparing
		// each registered key with the message tag.
		consumer.subscribe(this.getTopic(), "*", new MessageListener() { 
		    public Action consume(Message message, ConsumeContext context) {
		        // Defaults to ReconsumeLater, so a message whose tag matches no registered key is
		        // redelivered later rather than committed.
		        Action action = Action.ReconsumeLater;
		        for(String key : keys){
		        	try{
		        	if(key.equals(message.getTag())){	        	  
		        		  Object data = JSON.parse(new String(message.getBody(), "UTF-8")); 
		        		  XMessage xMessage = new XMessage(key,data);
		        		  xMessage.setKey(message.getKey());
		        		  xMessage.setTopic(getTopic());
		        		  XAction xAction = getConsumerTable().get(key).consume(xMessage);		        		
		        		  // A null XAction throws here and is handled by the catch below, leaving
		        		  // the action at ReconsumeLater.
		        		  switch(xAction){
		        		  case Commit:
		        			  action = Action.CommitMessage;
		        			  break;
		        		  case Resume:	  
		        			  logger.info("消费处理失败,重新放入消息队列");  
		        			  action = Action.ReconsumeLater;
		        			  break;
		        		  }
		        		  // Keys are distinct, so at most one can match; the remaining iterations
		        		  // change nothing.
		        		  continue;
		        	 }
		        }catch(Exception e){
		        	logger.error("OnsTopic消费处理过程异"+e.getMessage());
		        	e.printStackTrace();  
		        	// Any exception stops the loop and returns ReconsumeLater, because the action
		        	// is only reassigned after a listener result is switched on.
		        	break;
		        }
		        }     
		        return action;
		    }
		});
		consumer.start();
	}
	@Override
	public void close() {
		
		// The isStarted checks make close a no-op on a topic that never published or consumed.
		if(null != producer && producer.isStarted()){
			producer.shutdown();		
		}
		if(null != consumer && consumer.isStarted()){
			consumer.shutdown();		
		}
	}
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Same shutdown as close, for instances that were never closed explicitly.
		if(null != producer && producer.isStarted()){
			producer.shutdown();		
		}
		if(null != consumer && consumer.isStarted()){
			consumer.shutdown();		
		}
	}
		
}
