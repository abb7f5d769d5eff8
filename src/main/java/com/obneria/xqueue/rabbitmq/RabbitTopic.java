/*
 * Adapts one RabbitMQ connection and channel to the Topic contract, routing each tag of a topic
 * through a durable exchange to its own durable queue named topic.tag. publish binds the tag's
 * queue on first use and sends the whole XMessage as persistent JSON. consume registers a
 * manual-ack consumer per listened tag. Deliveries run on a fixed consume pool, and failures are
 * requeued after a delay on a scheduled retry pool, with a per-message count capped by RetryLimit.
 * close() and finalize() stop both pools, then close the channel and connection.
 */
package com.obneria.xqueue.rabbitmq;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.MessageProperties;
import com.obneria.xqueue.base.BaseTopic;
import com.obneria.xqueue.base.MessageConsumeListener;
import com.obneria.xqueue.base.Topic;
import com.obneria.xqueue.base.XAction;
import com.obneria.xqueue.base.XMessage;
import com.obneria.xqueue.base.XqueueException;
import com.obneria.xqueue.constant.DelayLevel;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RabbitTopic extends BaseTopic implements Topic {
	private static Logger logger = LogManager.getLogger(RabbitTopic.class.getName());
	private String exchangeName;
	private Channel channel;
	private Connection connection;
	//默认最大重发次数
	private int retryLimit = 5;
	//消息重发和消费线程池是否启动 
	private AtomicBoolean isStarted = new AtomicBoolean(false);
	private int consumeThreadNums = 20;
	private int retryThreadNums = 10;
	private ScheduledExecutorService retryServicePool;
	private ExecutorService consumeServicePool;
	/**
	 * Retry counts are keyed by message id, and an entry is removed when the message is committed
	 * or discarded.
	 */
	private ConcurrentHashMap<String, Integer> retryCountMap = new ConcurrentHashMap<String, Integer>();
	//未注册监听器的tag使用的空监听器, consume()不订阅其队列
	private static final MessageConsumeListener EMPTY_LISTENER = new MessageConsumeListener(){					
		@Override
		public XAction consume(XMessage message) {
			return null;
		}					
	};
	public RabbitTopic(String topic, Properties properties) {
		super(topic);
		if(properties.containsKey("RetryLimit")){
			retryLimit = Integer.valueOf(properties.getProperty("RetryLimit"));
		}
		if(properties.containsKey("RetryThreadNums")){
			retryThreadNums = Integer.valueOf(properties.getProperty("RetryThreadNums"));
		}
		if(properties.containsKey("ConsumeThreadNums")){
			consumeThreadNums = Integer.valueOf(properties.getProperty("ConsumeThreadNums"));
		}
		// Pool sizes default to 10 retry and 20 consume threads, overridable by RetryThreadNums
		// and ConsumeThreadNums.
		retryServicePool = Executors.newScheduledThreadPool(retryThreadNums);
		consumeServicePool = Executors.newFixedThreadPool(consumeThreadNums);
		try {
			ConnectionFactory factory = new ConnectionFactory();
			// Hosts is comma separated, for example "h1:5672,h2", which gives two addresses that
			// newConnection tries in turn.
			String[] hostList = properties.getProperty("Hosts").split(",");
			List<Address> addressList = new ArrayList<Address>(); 
			for(String host : hostList){
				addressList.add(Address.parseAddress(host));
			}
			Address[] addresses = addressList.toArray(new Address[]{});
			factory.setUsername(properties.getProperty("Username"));
			factory.setPassword(properties.getProperty("Password"));
			connection = factory.newConnection(addresses);
			channel = connection.createChannel();
			exchangeName = properties.getProperty("ExchangeName");
			// The exchange is durable and its type comes from ExchangeMode.
			channel.exchangeDeclare(exchangeName, properties.getProperty("ExchangeMode"), true);
			//开启发布确认模式
			channel.confirmSelect();
		} catch (Exception e) {			
			// A failure here is only printed, leaving channel null, so publish and consume then
			// fail on their isNull check.
			e.printStackTrace();
		}
		if(isStarted()){
			logger.info("ThreadPool is running , is no need to start");
		}else{
			isStarted.set(true);
		}		
	}

	@Override
	public Object publish(XMessage message) throws UnsupportedEncodingException {
		XqueueException.isNull(channel, "channel cannot be null,channel may init failed");
		//消息到达exchange路由给绑定的队列
		//routingkey与队列名相同: topic.tag, 无tag时为topic
		if(null == this.getTopic()){
			throw new XqueueException("topic cannot be null");
		}
		String queueName = this.getTopic();		
		if(null != message.getTag()){
			//队列name = topic.tag
			queueName = queueName+"."+message.getTag();
		}
		//ConsumerTable中没有该tag时注册空监听器并绑定队列
		String tagKey = queueName.replace(this.getTopic()+".","");
		if(!getConsumerTable().containsKey(tagKey)){
			// The placeholder exists only so the queue is bound once; consume() leaves its queue to
			// the instances that register a listener for the tag.
			getConsumerTable().put(tagKey,EMPTY_LISTENER);
			this.bindQueue(queueName);
		}
		if(null == message.getData())
			logger.warn("data is null");
		if(null != message.getKey()){
			logger.info("MessageKey is : "+message.getKey());
		}
		// The id is generated locally and stored in the message itself, since the whole XMessage
		// is serialized; consumers read it back as the retry-count key.
		String messageId = UUID.randomUUID().toString();
		message.setMsgId(messageId);
		logger.info("MessageId :"+messageId);
		try {
			// Confirm mode is on, but no confirm is awaited; a failed write throws to the caller.
			channel.basicPublish(exchangeName, queueName, MessageProperties.PERSISTENT_TEXT_PLAIN,JSON.toJSONString(message).getBytes("UTF-8"));
			return messageId;		
		} catch (IOException e) {
			throw new XqueueException("rabbitmq消息发送失败, MessageId :"+messageId, e);
		}
	}

	@Override
	public void consume(){	
		XqueueException.isNull(channel, "channel cannot be null,channel may init failed");
		// At least one listener must be registered before consuming.
		if(this.getConsumerTable().keySet().size()<=0){
			throw new XqueueException("ConsumerTable为空,请先为相应tag注册MessageConsumeListener");
		}
		for(final String key : this.getConsumerTable().keySet()){		
			if(this.getConsumerTable().get(key) == EMPTY_LISTENER)
				continue;
			String queueName = this.getTopic()+"."+key;
			// Declaring and binding is repeated for queues publish already bound, since RabbitMQ
			// declarations with the same arguments are idempotent.
			bindQueue(queueName);	
			try {				
				Consumer consumer = new DefaultConsumer(channel) {
					@Override
					public void handleDelivery(String consumerTag,
							Envelope envelope, AMQP.BasicProperties properties,
							byte[] body) throws IOException {
						doConsume(key, envelope, body);					
					}					
				};			
				// autoAck is false, so every delivery stays unacked until doConsume or retryTask
				// acks or nacks it.
				channel.basicConsume(queueName, false, consumer);
			} catch (Exception e) {
				throw new XqueueException("订阅队列"+queueName+"失败", e);
			}		
		}
	}
	/**
	 * Called on the channel's delivery thread; the task is submitted to the consume pool so
	 * listeners do not block further deliveries.
	 */
	public void doConsume(final String key,final Envelope envelope,final byte[] body){
		//交给消费线程池异步处理
		Runnable consumeTask = new Runnable(){
			@Override
			public void run() {
				try {
					XMessage xMessage = JSONObject.parseObject(new String(body, "UTF-8"), XMessage.class);			
					xMessage.setTopic(getTopic());				
					XAction xAction = getConsumerTable().get(key).consume(xMessage);
					switch(xAction){
					case Commit:
						retryCountMap.remove(xMessage.getMsgId());
						// Acks only this delivery tag, not all earlier ones.
						channel.basicAck(envelope.getDeliveryTag(), false);
						break;
					case Resume:
						logger.info("消费处理失败,MessageId :"+xMessage.getMsgId());		
						if(retryCountMap.containsKey(xMessage.getMsgId())){
							int retryCount = retryCountMap.get(xMessage.getMsgId());
							//未超过重发上限则延迟重发
	    					 if(retryCount<retryLimit){
	    						 retryCount++;
	    						 logger.info("当前消息重发重试次数为:"+retryCount);
	    						 retryTask(envelope.getDeliveryTag(),retryCount);
	    						 retryCountMap.put(xMessage.getMsgId(), retryCount);
	    					 }else{
	    						 channel.basicAck(envelope.getDeliveryTag(), false);
	 	    					 logger.warn("重试次数超过限制,消息将被丢弃, MessageId :"+xMessage.getMsgId());		    						    							 
	    						 retryCountMap.remove(xMessage.getMsgId());
	    					 }
	    				 }else{//第一次重发
	    					 retryCountMap.put(xMessage.getMsgId(), 1);
	    					 logger.info("当前消息重发重试次数为:1");
	    					 retryTask(envelope.getDeliveryTag(),1);
	    				 }
						break;
					// Any other XAction neither acks nor nacks, so the delivery stays unacked on
					// the channel.
					default:
						break;
					}	
				} catch (Exception e) {
					// A body that does not parse, a listener that throws or returns null: the
					// message is requeued after the first retry delay.
					e.printStackTrace();
					retryTask(envelope.getDeliveryTag(),1);
				}
			}	
		};
		consumeServicePool.submit(consumeTask);
	}
	/**
	 * Schedules a nack with requeue after DelayLevel.getDelayTime(retryCount) seconds; until then
	 * the message remains unacked.
	 */
	private void retryTask(final long deliveryTag,final int retryCount){	
		
		Runnable retryTask = new Runnable(){
			@Override
			public void run() {
				try {
					// multiple=false touches only this delivery; requeue=true puts it back on its
					// queue.
					channel.basicNack(deliveryTag,false,true);
				} catch (Exception e) {
					logger.warn("rabbitmq消息重发放入队列异常");
					e.printStackTrace();
				}
			}			
		};	
		retryServicePool.schedule(retryTask, DelayLevel.getDelayTime(retryCount), TimeUnit.SECONDS);		
	}
	/**
	 * Declares a durable, non-exclusive, non-auto-delete queue and binds it with the queue name as
	 * routing key, matching the routing key publish uses; failures are only logged.
	 */
	private void bindQueue(String queueName){	
		try {
			channel.queueDeclare(queueName, true, false, false, null);
			channel.queueBind(queueName, exchangeName, queueName);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("绑定队列"+queueName+"失败");
		}
	}
	private Boolean isStarted(){
		return isStarted.get();
	}
	@Override
	public void close() {		
		clean();
	}
	@Override
	protected void finalize() throws Throwable {	
		super.finalize();
		clean();
	}
	private void clean(){
		// isStarted is set in the constructor, so both pools are shut down here; shutdown lets
		// queued tasks finish but takes no new ones.
		if(isStarted()){
			retryServicePool.shutdown();
			consumeServicePool.shutdown();
		}else{
			logger.info("ThreadPool has stopped , is no need to shutdown");
		}
		try {
			// Listeners already running ack or nack before the channel closes.
			consumeServicePool.awaitTermination(30, TimeUnit.SECONDS);
			if(channel != null)
			channel.close();
			if(connection != null)
			connection.close();
		} catch (Exception e) {
			logger.error("关闭RabbitMq channel异常");
		}
	}
}
